package io.soltemex.server.routes

import java.io.File
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Cross-platform host-process + memory + network sampler. CPU and network deltas keep a single baseline
 * across calls.
 *
 * Windows reads `Get-Process` (CPU = cumulative seconds) and derives % from the delta; Linux reads
 * `/proc` directly (utime+stime ticks); macOS reads `ps` (`[d-]hh:mm:ss` `time`). Memory comes from
 * the OS and network from the adapters. CPU% = delta / (interval × cores) — the cores divisor is why
 * a single busy core on an 8-core host shows ≈12.5%.
 *
 * Internals throw; [sample] propagates the failure.
 */
object HostProcessSampler {

    private data class Raw(val pid: Long, val name: String, val cpuSec: Double, val memBytes: Long)

    // prev[pid:name] = cpuSec (baseline for the CPU delta)
    private var prev: Map<String, Double> = emptyMap()
    private var prevAt: Long = 0L
    private var prevNet: Map<String, Pair<Long, Long>> = emptyMap() // name -> (rx, tx)
    /**
     * At least 1, so the CPU% divisor is never zero.
     */
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    private val os = (System.getProperty("os.name") ?: "").lowercase()
    private val isWin = os.contains("win")
    private val isMac = os.contains("mac") || os.contains("darwin")

    // Emits one `CPU<TAB><name><TAB><pct>` line per processor instance (including `_Total`), so any core count
    // is parsed, not just _Total.
    private val WIN_SCRIPT = """
[Console]::OutputEncoding = [Text.Encoding]::UTF8
${'$'}ic = [Globalization.CultureInfo]::InvariantCulture
try { ${'$'}o = Get-CimInstance Win32_OperatingSystem -ErrorAction Stop; [string]::Format(${'$'}ic, "MEM`t{0}`t{1}", ${'$'}o.TotalVisibleMemorySize, ${'$'}o.FreePhysicalMemory) } catch {}
try {
  ${'$'}m = Get-CimInstance Win32_PerfFormattedData_PerfOS_Memory -ErrorAction Stop
  ${'$'}cached = [int64]${'$'}m.StandbyCacheCoreBytes + [int64]${'$'}m.StandbyCacheNormalPriorityBytes + [int64]${'$'}m.StandbyCacheReserveBytes + [int64]${'$'}m.ModifiedPageListBytes
  [string]::Format(${'$'}ic, "MEMX`tcommitted`t{0}", ${'$'}m.CommittedBytes)
  [string]::Format(${'$'}ic, "MEMX`tcommitLimit`t{0}", ${'$'}m.CommitLimit)
  [string]::Format(${'$'}ic, "MEMX`tcached`t{0}", ${'$'}cached)
  [string]::Format(${'$'}ic, "MEMX`tpagedPool`t{0}", ${'$'}m.PoolPagedBytes)
  [string]::Format(${'$'}ic, "MEMX`tnonPagedPool`t{0}", ${'$'}m.PoolNonpagedBytes)
} catch {}
try {
  ${'$'}pf = @(Get-CimInstance Win32_PageFileUsage -ErrorAction Stop)
  if (${'$'}pf.Count -gt 0) {
    [string]::Format(${'$'}ic, "MEMX`tswapTotal`t{0}", [int64](${'$'}pf | Measure-Object AllocatedBaseSize -Sum).Sum * 1MB)
    [string]::Format(${'$'}ic, "MEMX`tswapUsed`t{0}", [int64](${'$'}pf | Measure-Object CurrentUsage -Sum).Sum * 1MB)
  }
} catch {}
%HW%
try {
  [System.Net.NetworkInformation.NetworkInterface]::GetAllNetworkInterfaces() | Where-Object {
    ${'$'}_.OperationalStatus -eq 'Up' -and ${'$'}_.NetworkInterfaceType -ne 'Loopback' -and ${'$'}_.NetworkInterfaceType -ne 'Tunnel'
  } | ForEach-Object {
    ${'$'}st = ${'$'}_.GetIPStatistics()
    [string]::Format(${'$'}ic, "NET`t{0}`t{1}`t{2}`t{3}`t{4}", (${'$'}_.Name -replace "`t", ' '), (${'$'}_.Description -replace "`t", ' '), ${'$'}st.BytesReceived, ${'$'}st.BytesSent, ${'$'}_.Speed)
  }
} catch {}
try { Get-CimInstance Win32_PerfFormattedData_PerfOS_Processor -ErrorAction Stop | ForEach-Object { [string]::Format(${'$'}ic, "CPU`t{0}`t{1}", ${'$'}_.Name, ${'$'}_.PercentProcessorTime) } } catch {}
Get-Process | Where-Object { ${'$'}_.Id -ne 0 } | ForEach-Object {
  [string]::Format(${'$'}ic, "P`t{0}`t{1}`t{2}`t{3}", ${'$'}_.Id, ${'$'}_.ProcessName, ${'$'}(if (${'$'}_.CPU) { ${'$'}_.CPU } else { 0 }), ${'$'}_.WorkingSet64)
}""".trim()

    // Hardware-constant (static) memory facts — DIMM size/slots/speed don't change at runtime. Queried only
    // until [winHw] is captured; after that %HW% is replaced with an empty string and the cached values are
    // merged back into the map each tick.
    private val WIN_HW_SCRIPT = """
try {
  ${'$'}pm = @(Get-CimInstance Win32_PhysicalMemory -ErrorAction Stop)
  [string]::Format(${'$'}ic, "MEMX`tinstalled`t{0}", [int64](${'$'}pm | Measure-Object Capacity -Sum).Sum)
  [string]::Format(${'$'}ic, "MEMX`tslotsUsed`t{0}", ${'$'}pm.Count)
  ${'$'}sp = (${'$'}pm | Where-Object { ${'$'}_.ConfiguredClockSpeed } | Select-Object -First 1).ConfiguredClockSpeed
  if (-not ${'$'}sp) { ${'$'}sp = (${'$'}pm | Select-Object -First 1).Speed }
  if (${'$'}sp) { [string]::Format(${'$'}ic, "MEMX`tspeed`t{0}", ${'$'}sp) }
  ${'$'}arr = Get-CimInstance Win32_PhysicalMemoryArray -ErrorAction SilentlyContinue | Select-Object -First 1
  if (${'$'}arr -and ${'$'}arr.MemoryDevices) { [string]::Format(${'$'}ic, "MEMX`tslotsTotal`t{0}", ${'$'}arr.MemoryDevices) }
} catch {}""".trim()

    private var winHw: Map<String, Long>? = null   // captured once (first sample), then reused

    /**
     * Baselines are shared mutable state; concurrent calls would corrupt each other's deltas.
     */
    @Synchronized
    fun sample(): HostProcessSnapshot {
        val (raws, sys) = when {
            isWin -> readWindows()
            isMac -> readMac() to macSys()
            else -> readLinuxProc() to linuxSys()
        }
        val now = System.nanoTime()
        // Null on the first call, so every CPU% is 0 and every rate null until a second sample.
        val interval = if (prevAt > 0) (now - prevAt) / 1e9 else null

        val totalMem = sys.totalMem
        val availMem = sys.availMem
        val memTotal = totalMem ?: 0L
        // Clamped so a reading where available exceeds total never goes negative.
        val memUsed = if (totalMem != null && availMem != null) (totalMem - availMem).coerceAtLeast(0L) else 0L

        val totalMb = memTotal / (1024 * 1024)
        // Rebuilt every call, so exited processes drop out. The pid:name key stops a reused pid
        // under a new name from inheriting the old baseline.
        val nextPrev = HashMap<String, Double>(raws.size * 2)
        val own = runCatching { HostProcessKiller.soltemexOwn() }.getOrElse { emptySet() }
        val procs = raws.map { r ->
            val key = "${r.pid}:${r.name}"
            nextPrev[key] = r.cpuSec
            val before = prev[key]
            // Example: a 2.0 s CPU-time delta over a 1.0 s interval on 8 cores gives 2/(1×8)×100 =
            // 25%. A negative delta is clamped to 0, and a key with no baseline reports 0.
            val cpu = if (interval != null && interval > 0 && before != null)
                ((r.cpuSec - before).coerceAtLeast(0.0) / (interval * cores) * 100).coerceIn(0.0, 100.0) else 0.0
            val mb = r.memBytes / 1048576.0
            // Mark whatever HostProcessKiller treats as a protected process (same predicate, per process).
            val blocked = HostProcessKiller.isProtected(r.pid, r.name, own)
            HostProcess(r.pid, r.name, round1(cpu), round1(mb), if (totalMb > 0) round1(mb / totalMb * 100) else 0.0, blocked)
        }
        prev = nextPrev
        prevAt = now

        // CPU total — straight from the OS counter when available, otherwise the per-process sum (capped at 100).
        val cpuTotal = sys.cpuTotal ?: procs.sumOf { it.cpu }.coerceAtMost(100.0)

        // Network — total + per-interface; rate needs a prior sample (else null).
        val ifaces = sys.net.map { n ->
            // Interface throughput = cumulative-byte delta ÷ interval; null on the first sample (no baseline) or a counter reset.
            fun rate(now: Long, then: Long?): Double? =
                if (interval != null && interval > 0 && then != null && now >= then) (now - then) / interval else null
            val p = prevNet[n.name]
            HostNetInterface(
                name = n.name,
                description = n.desc,
                rxBytesPerSec = rate(n.rx, p?.first)?.let { round1(it) },
                txBytesPerSec = rate(n.tx, p?.second)?.let { round1(it) },
                linkBitsPerSec = n.linkBps,
                rxTotalBytes = n.rx,
                txTotalBytes = n.tx,
            )
        }
        // Replaced wholesale, so a vanished interface loses its baseline and a reappearing one
        // starts with null rates.
        prevNet = sys.net.associate { it.name to (it.rx to it.tx) }
        val network = HostNetwork(
            rxBytesPerSec = ifaces.mapNotNull { it.rxBytesPerSec }.takeIf { it.isNotEmpty() }?.sum(),
            txBytesPerSec = ifaces.mapNotNull { it.txBytesPerSec }.takeIf { it.isNotEmpty() }?.sum(),
            interfaces = ifaces.sortedByDescending { it.rxBytesPerSec ?: -1.0 },
        )

        return HostProcessSnapshot(
            procs, round1(cpuTotal),
            memoryPercent = if (memTotal > 0) round1(memUsed.toDouble() / memTotal * 100) else 0.0,
            totalMemoryMB = totalMb, usedMemoryMB = memUsed / (1024 * 1024),
            cores = cores, coreUsage = sys.coreUsage.map { round1(it) },
            memory = sys.memory.copy(
                totalBytes = sys.memory.totalBytes ?: totalMem,
                availableBytes = sys.memory.availableBytes ?: availMem,
                usedBytes = sys.memory.usedBytes ?: memUsed.takeIf { memTotal > 0 },
            ),
            network = network, intervalSec = interval?.let { round1(it) },
        )
    }

    /**
     * Rounds half up to one decimal, e.g. 12.36 → 12.4.
     */
    private fun round1(v: Double) = Math.round(v * 10) / 10.0

    private fun run(cmd: List<String>): String {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val out = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText() }
        // Stdout is drained on another thread while waiting, so a child that fills the pipe
        // buffer cannot block. The 20-second limit counts from when the process starts.
        if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroyForcibly(); error("process list timed out") }
        return out.get(20, TimeUnit.SECONDS)
    }

    /** Run a PowerShell script without `-Command` (which mangles `"`/`|` via the OS command line) — pass the script UTF-16LE base64 via `-EncodedCommand`. */
    private fun runPowerShell(script: String): String {
        // -EncodedCommand takes base64 of UTF-16LE bytes; any other charset decodes to garbage.
        val enc = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        return run(listOf("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", enc))
    }

    // ── Windows ─────────────────────────────────────────────────────────────
    // Memory totals come from Win32_OperatingSystem; the extended breakdown (cached/committed/pools + swap) from
    // Win32_PerfFormattedData_PerfOS_Memory + Win32_PageFileUsage. CPU% per processor instance (and `_Total`)
    // comes from Win32_PerfFormattedData_PerfOS_Processor (PercentProcessorTime).

    private fun readWindows(): Pair<List<Raw>, Sys> {
        // %HW% must be replaced in both cases; a leftover literal would reach PowerShell as a
        // command.
        val script = WIN_SCRIPT.replace("%HW%", if (winHw == null) WIN_HW_SCRIPT else "")
        val out = runPowerShell(script)
        val rows = ArrayList<Raw>()
        var mt: Long? = null
        var ma: Long? = null
        var cpuTotalPct: Double? = null
        // Sorted by numeric core id, so core 10 follows 9 rather than 1.
        val coreNums = sortedMapOf<Int, Double>()
        val hw = HashMap<String, Long>()
        val net = ArrayList<NetRaw>()
        out.lineSequence().forEach { raw ->
            val f = raw.trim().removePrefix("\uFEFF").split('\t')
            when (f.firstOrNull()) {
                "MEM" -> if (f.size >= 3) { mt = f[1].toLongOrNull()?.let { it * 1024 }; ma = f[2].toLongOrNull()?.let { it * 1024 } }
                "MEMX" -> if (f.size >= 3) f[2].toLongOrNull()?.let { hw[f[1]] = it }
                "CPU" -> if (f.size >= 3) f[2].toDoubleOrNull()?.let { v ->
                    // CPU<TAB><instance><TAB>%. `_Total` = aggregate; numeric instance = core N (any count).
                    if (f[1] == "_Total") cpuTotalPct = v else f[1].toIntOrNull()?.let { n -> coreNums[n] = v }
                }
                "P" -> if (f.size >= 5) {
                    f[1].toLongOrNull()?.let { pid -> rows.add(Raw(pid, f[2], f[3].toDoubleOrNull() ?: 0.0, f[4].toLongOrNull() ?: 0L)) }
                }
                // NET<TAB><name><TAB><desc><TAB><rxBytes><TAB><txBytes><TAB><speedBps> — a blank description becomes null.
                "NET" -> if (f.size >= 6) {
                    val rx = f[3].toLongOrNull(); val tx = f[4].toLongOrNull()
                    // A NET row with unparsable counters is dropped; a non-positive speed becomes
                    // null.
                    if (rx != null && tx != null) net.add(NetRaw(f[1], f[2].takeIf { it.isNotBlank() }, rx, tx, f[5].toLongOrNull()?.takeIf { it > 0 }))
                }
            }
        }
        // Without any process row the sample is useless; the message carries at most 300 chars of
        // output.
        if (rows.isEmpty()) throw IllegalStateException("process list unreadable: ${out.trim().take(300).ifBlank { "(no output)" }}")

        // Static hardware facts (installed/slots/speed): merge the winHw cache, capturing once if not yet set.
        val hwKeys = listOf("installed", "slotsUsed", "slotsTotal", "speed")
        // Captured even when the map is empty, so the hardware query runs on the first successful
        // sample only.
        if (winHw == null) winHw = hwKeys.mapNotNull { k -> hw[k]?.let { k to it } }.toMap()
        // putIfAbsent lets rows from this run win; after the first capture the script omits the
        // hardware section, so the cache fills those keys.
        winHw?.forEach { (k, v) -> hw.putIfAbsent(k, v) }

        // Windows memory compression — the "Memory Compression" process's working set is the compressed
        // store size. Surface it as `compressed`.
        rows.firstOrNull { it.name == "Memory Compression" }?.let { hw["compressed"] = it.memBytes }

        // Reserved is installed minus OS-visible memory, only when installed is larger, e.g.
        // 17179869184 − 16977653760 = 202215424.
        val installed = hw["installed"]; val totalVisible = mt
        val mem = HostMemoryDetail(
            installedBytes = installed,
            cachedBytes = hw["cached"],
            compressedBytes = hw["compressed"],
            committedBytes = hw["committed"],
            commitLimitBytes = hw["commitLimit"],
            swapTotalBytes = hw["swapTotal"],
            swapUsedBytes = hw["swapUsed"],
            pagedPoolBytes = hw["pagedPool"],
            nonPagedPoolBytes = hw["nonPagedPool"],
            hardwareReservedBytes = if (installed != null && totalVisible != null && installed > totalVisible) installed - totalVisible else null,
            speedMHz = hw["speed"]?.toInt(),
            slotsUsed = hw["slotsUsed"]?.toInt(),
            slotsTotal = hw["slotsTotal"]?.toInt(),
        )
        val coreList = coreNums.values.toList()   // every core reported by the host, in core order
        return rows to Sys(mt, ma, cpuTotalPct, coreList, mem, net)
    }

    // ── Linux ───────────────────────────────────────────────────────────────

    private fun readLinuxProc(): List<Raw> {
        // Assumes 100 ticks per second and 4096-byte pages, e.g. 1234 ticks → 12.34 s and 1000
        // resident pages → 4096000 bytes.
        val tick = 100.0 // utime/stime in clock ticks (sysconf(_SC_CLK_TCK) = 100 on Linux)
        val page = 4096L
        return File("/proc").listFiles { f -> f.isDirectory && f.name.all(Char::isDigit) }
            ?.mapNotNull { d ->
                try {
                    val stat = File(d, "stat").readText()
                    // comm is (…) and may contain spaces; split on the LAST ')' → rest[11]=utime, [12]=stime.
                    val name = stat.substringAfter('(').substringBeforeLast(')')
                    // Splitting after the last ") " makes index 0 the state field (field 3), so
                    // index 11 is utime (field 14) and index 12 is stime (field 15).
                    val rest = stat.substringAfterLast(") ").split(' ')
                    val ticks = (rest.getOrNull(11)?.toLongOrNull() ?: 0) + (rest.getOrNull(12)?.toLongOrNull() ?: 0)
                    val rss = File(d, "statm").readText().trim().split(' ').getOrNull(1)?.toLongOrNull() ?: 0L
                    Raw(d.name.toLong(), name, ticks / tick, rss * page)
                } catch (e: Exception) {
                    // A process that exits between listing and reading is skipped.
                    null
                }
            } ?: emptyList()
    }

    /** Memory + CPU + network for Linux from `/proc`. CPU% is derived from `/proc/stat` deltas against the previous call. */
    private fun linuxSys(): Sys {
        // meminfo values are in kB; a line without a number maps to 0.
        val mem = runCatching { File("/proc/meminfo").readLines().associate { it.substringBefore(':') to (it.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: 0L) } }.getOrDefault(emptyMap())
        val stat = runCatching {
            File("/proc/stat").readLines().filter { it.startsWith("cpu") }.associate { line ->
                val f = line.trim().split(Regex("\\s+")); val v = f.drop(1).mapNotNull { it.toLongOrNull() }
                // Idle is idle plus iowait (values 4 and 5); total is the sum of all values. Busy%
                // = 1 − Δidle/Δtotal, e.g. Δtotal 400 with Δidle 300 gives 25%.
                val idle = (v.getOrNull(3) ?: 0L) + (v.getOrNull(4) ?: 0L)
                f[0] to (idle to v.sum())
            }
        }.getOrDefault(emptyMap())
        fun usage(key: String): Double? {
            val (i, t) = stat[key] ?: return null; val (pi, pt) = prevStat[key] ?: return null
            val dt = t - pt; return if (dt > 0) ((1.0 - (i - pi).toDouble() / dt) * 100).coerceIn(0.0, 100.0) else null
        }
        // all cpuN lines, sorted cpu0..cpuN → per-core usage from the kernel (any core count); empty unless every core has a value.
        val coreNames = stat.keys.filter { it != "cpu" }.sortedBy { it.drop(3).toIntOrNull() ?: Int.MAX_VALUE }
        // Per-core values are null on the first call or for a core with no baseline.
        val coreVals = coreNames.mapNotNull { usage(it) }
        val swapTotal = mem["SwapTotal"]?.let { it * 1024 }
        // Compressed memory on Linux is taken from zswap (`Zswap`), reported only when `Zswapped` is non-zero.
        val detail = HostMemoryDetail(
            cachedBytes = listOfNotNull(mem["Buffers"]?.let { it * 1024 }, mem["Cached"]?.let { it * 1024 }).sum().takeIf { mem.containsKey("Cached") },
            compressedBytes = mem["Zswap"]?.let { it * 1024 }?.takeIf { (mem["Zswapped"] ?: 0L) > 0 },
            committedBytes = mem["Committed_AS"]?.let { it * 1024 },
            commitLimitBytes = mem["CommitLimit"]?.let { it * 1024 },
            swapTotalBytes = swapTotal,
            swapUsedBytes = swapTotal?.minus(mem["SwapFree"]?.let { it * 1024 } ?: 0L),
        )
        val result = Sys(
            mem["MemTotal"]?.let { it * 1024 },
            (mem["MemAvailable"] ?: mem["MemFree"])?.let { it * 1024 },
            usage("cpu"),
            if (coreVals.size == coreNames.size) coreVals else emptyList(),
            detail,
        )
        // The baseline is replaced only after every usage() call has read the old one; updating it
        // earlier would make every delta zero.
        prevStat = stat
        return result.copy(net = linuxNet())
    }

    private var prevStat: Map<String, Pair<Long, Long>> = emptyMap() // "cpu"/"cpu0"… -> (idle, total)

    private data class NetRaw(val name: String, val desc: String?, val rx: Long, val tx: Long, val linkBps: Long?)

    /** Per-interface cumulative rx/tx (+ link speed via sysfs) from /proc/net/dev, skipping loopback/down links. */
    private fun linuxNet(): List<NetRaw> = runCatching {
        File("/proc/net/dev").readLines().drop(2).mapNotNull { line ->
            val name = line.substringBefore(':').trim()
            if (name == "lo" || name.isEmpty()) return@mapNotNull null
            // A missing operstate counts as up; only an explicit "down" is skipped.
            if (runCatching { File("/sys/class/net/$name/operstate").readText().trim() }.getOrDefault("up") == "down") return@mapNotNull null
            val f = line.substringAfter(':').trim().split(Regex("\\s+"))
            val speedMbps = runCatching { File("/sys/class/net/$name/speed").readText().trim().toLong() }.getOrNull()?.takeIf { it > 0 }
            // Field 0 is rx bytes and field 8 is tx bytes; sysfs speed is Mb/s, so 1000 →
            // 1000000000 bps.
            NetRaw(name, null, f.getOrNull(0)?.toLongOrNull() ?: 0L, f.getOrNull(8)?.toLongOrNull() ?: 0L, speedMbps?.times(1_000_000))
        }
    }.getOrElse { emptyList() }

    // ── macOS ───────────────────────────────────────────────────────────────

    private fun readMac(): List<Raw> =
        run(listOf("ps", "-A", "-o", "pid=,rss=,time=,comm=")).lineSequence()
            .mapNotNull { line ->
                val m = Regex("""^\s*(\d+)\s+(\d+)\s+(\S+)\s+(.+)$""").matchEntire(line) ?: return@mapNotNull null
                // ps rss is in KB.
                Raw(m.groupValues[1].toLong(), m.groupValues[4], parseCpuTime(m.groupValues[3]), m.groupValues[2].toLong() * 1024)
            }.toList()

    private fun macSys(): Sys = try {
        val total = run(listOf("sysctl", "-n", "hw.memsize")).trim().toLong()
        val vm = run(listOf("vm_stat"))
        val page = Regex("page size of (\\d+)").find(vm)?.groupValues?.get(1)?.toLong() ?: 4096
        val swap = runCatching { run(listOf("sysctl", "-n", "vm.swapusage")) }.getOrDefault("") // "total = 2048.00M  used = …"
        // vm.swapusage prints megabytes, e.g. "total = 2048.00M" → 2147483648 bytes.
        fun swapMb(k: String) = Regex("$k = ([\\d.]+)M").find(swap)?.groupValues?.get(1)?.toDoubleOrNull()?.let { (it * 1048576).toLong() }
        fun pages(k: String) = Regex("$k:\\s+(\\d+)").find(vm)?.groupValues?.get(1)?.toLong() ?: 0L
        // Available is free + inactive + speculative pages times the page size parsed from
        // vm_stat's header (4096 if absent).
        val avail = (pages("Pages free") + pages("Pages inactive") + pages("Pages speculative")) * page
        // macOS memory compression = compressor-occupied pages (compressed bytes in RAM).
        val mem = HostMemoryDetail(
            cachedBytes = pages("Pages inactive") * page,
            compressedBytes = pages("Pages occupied by compressor") * page,
            wiredBytes = pages("Pages wired down") * page,
            swapTotalBytes = swapMb("total"), swapUsedBytes = swapMb("used"),
        )
        Sys(total, avail, memory = mem, net = macNet())
    } catch (e: Exception) {
        // Any failure yields an empty Sys, so memory totals report 0 and CPU total falls back to
        // the process sum.
        Sys()
    }

    /** Per-interface cumulative rx/tx from `netstat -ib` (non-loopback, with traffic). Cumulative bytes → rate via delta. */
    private fun macNet(): List<NetRaw> = runCatching {
        val lines = run(listOf("netstat", "-ib")).lines()
        val hdr = lines.firstOrNull()?.trim()?.split(Regex("\\s+")) ?: return@runCatching emptyList()
        val iIb = hdr.indexOf("Ibytes"); val iOb = hdr.indexOf("Obytes")
        lines.drop(1).mapNotNull { line ->
            val f = line.trim().split(Regex("\\s+"))
            if (f.size <= maxOf(iIb, iOb)) return@mapNotNull null
            // Each interface has one <Link#N> row plus one per address; keeping only the link row
            // avoids double counting.
            if (f.getOrNull(2)?.startsWith("<Link#") != true) return@mapNotNull null  // one row per iface (its <Link#N> line)
            if (f[0].startsWith("lo")) return@mapNotNull null
            // Rows lacking a column (such as an empty address) are shorter than the header, so
            // column indices are pulled back by the difference.
            val shift = hdr.size - f.size  // data rows may have fewer columns than the header
            val rx = f.getOrNull(iIb - shift)?.toLongOrNull() ?: return@mapNotNull null
            val tx = f.getOrNull(iOb - shift)?.toLongOrNull() ?: return@mapNotNull null
            // Interfaces with no traffic in either direction are left out.
            if (rx == 0L && tx == 0L) null else NetRaw(f[0], null, rx, tx, null)
        }.distinctBy { it.name }
    }.getOrElse { emptyList() }

    /**
     * Example: "1-02:03:04" → 86400 + 7200 + 180 + 4 = 93784 s; "03:04.56" → 184.56 s.
     */
    private fun parseCpuTime(s: String): Double {
        // ps `time`: [[dd-]hh:]mm:ss
        val days = if (s.contains('-')) s.substringBefore('-').toDoubleOrNull() ?: 0.0 else 0.0
        // Without a '-', substringAfter returns the whole string, so no day prefix is needed.
        val parts = s.substringAfter('-').split(':').reversed()
        val sec = parts.getOrNull(0)?.toDoubleOrNull() ?: 0.0
        val min = parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0
        val hr = parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0
        return days * 86400 + hr * 3600 + min * 60 + sec
    }

    private data class Sys(
        val totalMem: Long? = null,
        val availMem: Long? = null,
        val cpuTotal: Double? = null,   // overall CPU% if known — straight from the OS counter (else sum the procs)
        val coreUsage: List<Double> = emptyList(),  // every core, in core order (any core count)
        val memory: HostMemoryDetail = HostMemoryDetail(),   // extended memory breakdown (cached/swap/pools…), nulls when unavailable
        val net: List<NetRaw> = emptyList(),
    )

}
