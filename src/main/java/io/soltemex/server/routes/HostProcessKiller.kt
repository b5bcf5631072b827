/*
 * Decides whether a host process may be ended and ends it. kill looks up the PID and checks that
 * its name still matches the one the caller saw. It refuses protected processes through
 * isProtected, then force-kills the descendants before the process itself and waits for it to
 * exit. Each result is an Outcome: Killed, or Refused with a code and a message.
 */
package io.soltemex.server.routes

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Ends a host process for the Processes tab ([ProcessKillRoute]) and tells which processes must not
 * be ended ([isProtected], also used by [HostProcessSampler] to mark rows as essential).
 *
 * Protected are the operating system's own core processes (by name), PIDs ≤ 4 and soltemex's own
 * processes ([soltemexOwn]: this server, the process that launched it, and the children it started).
 * The kill ends the process's descendants first, then the process, and waits up to five seconds
 * for it to exit.
 */
object HostProcessKiller {

    /**
     * Refused.code is NOT_FOUND, PROCESS_CHANGED, PROTECTED or KILL_FAILED. Killed.withChildren is
     * true when at least one descendant was signalled.
     */
    sealed class Outcome {
        data class Killed(val pid: Long, val withChildren: Boolean) : Outcome()
        data class Refused(val code: String, val message: String) : Outcome()
    }

    private val os = (System.getProperty("os.name") ?: "").lowercase()
    /**
     * Any os.name containing "win" counts as Windows, which skips the /proc lookup in nameOf.
     */
    private val isWin = os.contains("win")

    /** Core OS processes, compared case-insensitively without an `.exe` suffix. */
    private val ESSENTIAL = setOf(
        // Windows
        "system", "registry", "idle", "smss", "csrss", "wininit", "winlogon", "services", "lsass",
        "lsaiso", "svchost", "dwm", "fontdrvhost", "memory compression", "secure system", "explorer",
        // macOS
        "kernel_task", "launchd", "windowserver", "loginwindow", "logd", "configd", "mds",
        // Linux
        "systemd", "init", "kthreadd", "dbus-daemon", "systemd-journald", "systemd-logind", "xorg",
        "gnome-shell", "sshd",
    )

    /** PIDs of soltemex itself: this JVM, its parent (the launcher) and every descendant. */
    fun soltemexOwn(): Set<Long> {
        // Computed afresh on each call, so children started since an earlier call are included.
        val self = ProcessHandle.current()
        val own = HashSet<Long>()
        own.add(self.pid())
        self.parent().ifPresent { own.add(it.pid()) }
        self.descendants().forEach { own.add(it.pid()) }
        return own
    }

    /** True when ending [pid] (named [name]) would harm the OS or soltemex itself. */
    fun isProtected(pid: Long, name: String, own: Set<Long>): Boolean {
        // PID checks come first, so PIDs 0–4 and soltemex's own PIDs are refused whatever their
        // name.
        if (pid <= 4L || pid in own) return true
        // Names are normalized before lookup, so "SVCHOST.EXE " matches "svchost".
        return normalize(name) in ESSENTIAL
    }

    /**
     * Ends [pid]. When [name] is given it must still be the process's name, so a PID reused by
     * another program since the list was read is not ended.
     */
    fun kill(pid: Long, name: String?): Outcome {
        val handle = ProcessHandle.of(pid).orElse(null)
            ?: return Outcome.Refused("NOT_FOUND", "Process $pid is not running")
        val actual = nameOf(handle)
        // The check runs only when both names are known. An unknown live name or no expected name
        // lets the kill go on.
        if (name != null && actual != null && normalize(actual) != normalize(name)) {
            return Outcome.Refused("PROCESS_CHANGED", "Process $pid is now '$actual', not '$name'")
        }
        // Protection is judged on the live name when it is readable, else the caller's name, else
        // an empty name. With an empty name, only the PID rules can protect the process.
        if (isProtected(pid, actual ?: name ?: "", soltemexOwn())) {
            return Outcome.Refused("PROTECTED", "'${actual ?: name ?: pid}' is a system or soltemex process and can't be ended")
        }
        // Descendants are collected while the parent still lives, since they can only be reached
        // through it. A child started after this list is taken is not killed.
        val children = handle.descendants().toList()
        children.forEach { it.destroyForcibly() }
        // A false return counts as failure only if the process is still alive; one that already
        // exited counts as ended.
        if (!handle.destroyForcibly() && handle.isAlive) {
            return Outcome.Refused("KILL_FAILED", "The OS refused to end process $pid")
        }
        // Waits up to five seconds on onExit. On a timeout or other error, the current isAlive
        // decides, so a process that died just after the wait still counts as ended.
        val exited = runCatching { handle.onExit().get(5, TimeUnit.SECONDS); true }.getOrDefault(!handle.isAlive)
        if (!exited) return Outcome.Refused("KILL_FAILED", "Process $pid is still running")
        return Outcome.Killed(pid, children.isNotEmpty())
    }

    /** The process name as the sampler lists it: `/proc/<pid>/comm` on Linux, else the executable's base name. */
    private fun nameOf(handle: ProcessHandle): String? {
        // Off Windows, the /proc comm name is tried first. Where /proc can't be read, the call
        // falls through to the executable's base name.
        if (!isWin) runCatching { File("/proc/${handle.pid()}/comm").readText().trim() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }?.let { return it }
        // Null when the OS gives no command for the process; kill then relies on the caller's
        // name.
        return handle.info().command().orElse(null)?.let { File(it).name }
    }

    /**
     * E.g. " Explorer.EXE" → "explorer.exe"; removeSuffix is case-sensitive, but it runs after
     * lowercasing, so this becomes "explorer".
     */
    private fun normalize(name: String) = name.trim().lowercase().removeSuffix(".exe")
}
