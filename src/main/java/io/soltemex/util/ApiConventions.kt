package io.soltemex.util

import java.net.URLDecoder

/**
 * Default facts for REST APIs.
 *
 * Servers often filter silently: Redmine falls back to open-only issues and ignores unknown
 * filters, Gitea/GitHub/Jira page their results. When a URL of a known shape appears, the
 * assistant is told the facts which every request of that shape needs; [writeProblems] checks
 * write commands.
 */
object ApiConventions {

    /**
     * path is tested against the URL's path, with "?" appended when the URL had a query. applies
     * receives the full URL, including the query.
     */
    private data class Rule(
        val path: Regex,
        val applies: (String) -> Boolean,
        val note: String
    )

    /** Text is searched for these API endpoint URLs. */
    private val TOKEN = Regex(
        """[^\s"'`()\\]*(?:/issues\.json|/time_entries\.json|/users\.json|""" +
            """/repos/[^/\s"'`?]+/[^/\s"'`?]+/issues|/rest/api/\d+/search)[^\s"'`()\\]*"""
    )

    /** Text last passed to [notesFor]; rules also look for parameters written in it. */
    @Volatile
    private var whole: String = ""

    /** A rule fires only when its path matches and its condition holds for the URL. */
    private val RULES = listOf(
        Rule(
            Regex("""/issues\.json(?:\?|$)"""),
            { url -> !has(url, "status_id") },
            "Redmine /issues.json without status_id returns only OPEN issues — closed and rejected " +
                "ones are left out. For all issues add status_id=* (or status_id=closed for finished " +
                "ones). At most 100 per page (limit, offset)."
        ),
        Rule(
            Regex("""/issues\.json(?:\?|$)"""),
            { url -> Regex("""(?:^|&)status_id=(?:\*|%2[Aa])""").containsMatchIn(query(url)) },
            "status_id=* includes closed (and rejected) issues — decide finished vs unfinished by " +
                "status.is_closed (or fetch status_id=open / status_id=closed separately), never by " +
                "guessing from status names."
        ),
        Rule(
            Regex("""/issues\.json(?:\?|$)"""),
            { url -> !has(url, "limit") },
            "Redmine returns 25 issues per page by default (max limit=100) — fetch every page or " +
                "read total_count."
        ),
        Rule(
            Regex("""/issues\.json(?:\?|$)"""),
            { url ->
                val q = query(url)
                // Matches an id-style filter, optionally with a [] or %5B%5D suffix, whose value
                // holds at least one letter. tracker_id=3 does not match; tracker_id=Bug and
                // status_id=open,closed do.
                val paramRe =
                    """(?:^|&)(?:tracker_id|status_id|assigned_to_id|project_id|fixed_version_id|priority_id)""" +
                        """(?:\[\]|%5B%5D)?=[^&]*[A-Za-z][^&]*"""
                // The keywords *, me, open, closed and !* are valid values. A project_id made only
                // of lowercase letters, digits, _ and - is also accepted, so project_id=my-proj is
                // not flagged but project_id=MyProj is.
                val textValues = Regex(paramRe).findAll(q).any { m ->
                    m.value.substringAfter('=') !in
                        setOf("*", "me", "open", "closed", "!*") &&
                        // Project identifiers are lowercase ASCII; any other letters in an id value are text.
                        !Regex("""project_id=[a-z0-9_-]+$""").matches(m.value)
                }
                // Any date filter triggers the syntax note whatever its value, because the range
                // operators are easy to get wrong.
                textValues || Regex("(?:created_on|updated_on|closed_on|due_date|start_date)=")
                    .containsMatchIn(q)
            },
            "Redmine filter syntax: status_id takes exactly open, closed, * (all) or status ids joined " +
                "with | (status_id=1|2) — a list like open,closed is not valid and returns only open " +
                "issues; other ids are numbers (tracker_id=<id>, assigned_to_id=<id>; look them up in " +
                "/trackers.json, /users.json); date ranges are created_on=><YYYY-MM-DD|YYYY-MM-DD " +
                "(or created_on=>=YYYY-MM-DD, created_on=<=YYYY-MM-DD). An HTTP 500 or 422 here usually " +
                "means a malformed filter value — fix that value; status_id=* itself is valid."
        ),
        Rule(
            Regex("""/issues\.json(?:\?|$)"""),
            { url -> unknownParams(url, REDMINE_ISSUE_PARAMS).isNotEmpty() },
            "Redmine silently ignores filter names it does not know — this list was NOT filtered by " +
                "them. Known filters: project_id, tracker_id, status_id, assigned_to_id, author_id, " +
                "priority_id, category_id, fixed_version_id, created_on, updated_on, closed_on, " +
                "start_date, due_date, cf_<number>. Filter anything else in your own code after fetching."
        ),
        Rule(
            // Users are registered under romanized names; a Hangul name query matches nothing.
            Regex("""/users\.json(?:\?|$)"""),
            { url ->
                // %-escaped high bytes are the same mismatch, so check those in the query and the whole text.
                Regex("""(?:^|&)name=[^&]*(?:[^\x00-\x7F]|%[89A-Fa-f][0-9A-Fa-f])""")
                    .containsMatchIn(query(url)) ||
                    Regex("""\bname=[^"'&\s]*[^\x00-\x7F]""").containsMatchIn(whole)
            },
            "Users here are registered under romanized names, so a search by a Korean name returns " +
                "nothing. Fetch /users.json without name= and match the person by the Korean readings " +
                "soltemex shows next to the names — never guess a user id."
        ),
        Rule(
            Regex("""/time_entries\.json(?:\?|$)"""),
            { url ->
                !has(url, "from") && !has(url, "to") && !has(url, "spent_on")
            },
            "Redmine /time_entries.json without from/to covers all dates. Filter a period with " +
                "from=YYYY-MM-DD&to=YYYY-MM-DD; at most 100 per page."
        ),
        Rule(
            Regex("""/repos/[^/?]+/[^/?]+/issues(?:\?|$)"""),
            { url -> !has(url, "state") },
            "Gitea/GitHub issue lists without state= return only OPEN issues — add state=all for every " +
                "issue (state=closed for closed ones). Gitea pages hold at most 50 (limit) and include " +
                "pull requests unless type=issues; GitHub uses per_page (max 100) and lists pull requests too."
        ),
        Rule(
            Regex("""/repos/[^/?]+/[^/?]+/issues/\d+(?:/comments|/labels)?(?:\?|$)"""),
            { true },
            "Gitea/GitHub issue paths use the issue NUMBER shown in the repository (the \"number\" " +
                "field), not the internal \"id\" field."
        ),
        Rule(
            Regex("""/repos/[^/?]+/[^/?]+/issues/\d+/labels(?:\?|$)"""),
            { true },
            "Gitea labels: POST …/issues/{n}/labels with {\"labels\":[<label ids>]} ADDS labels; PUT " +
                "replaces all of them; label ids differ per repository (GET /repos/{owner}/{repo}/labels). " +
                "Labels cannot be changed through PATCH …/issues/{n}."
        ),
        Rule(
            Regex("""/rest/api/\d+/search(?:/jql)?(?:\?|$)"""),
            { true },
            "Jira search returns at most maxResults (often 50, max 100) per call — page with " +
                "startAt (or nextPageToken) until total is reached."
        )
    )

    /** Top-level fields a Redmine issue/time-entry write understands (anything else is dropped by the server). */
    private val REDMINE_WRITE_FIELDS = setOf(
        "project_id", "tracker_id", "status_id", "priority_id", "subject", "description",
        "category_id", "fixed_version_id", "assigned_to_id", "parent_issue_id", "custom_fields",
        "watcher_user_ids", "is_private", "estimated_hours", "notes", "private_notes",
        "start_date", "due_date", "done_ratio", "uploads", "id", "value", "name", "token",
        "filename", "content_type", "issue_id", "user_id", "hours", "activity_id", "spent_on",
        "comments", "issue", "time_entry"
    )

    /** GET filter parameters the Redmine issue list understands (anything else is ignored server-side). */
    private val REDMINE_ISSUE_PARAMS = setOf(
        "project_id", "subproject_id", "tracker_id", "status_id", "assigned_to_id", "author_id",
        "priority_id", "category_id", "fixed_version_id", "parent_id", "issue_id", "created_on",
        "updated_on", "closed_on", "start_date", "due_date", "sort", "limit", "offset", "page",
        "per_page", "include", "query_id", "set_filter", "f", "op", "v", "key", "subject",
        "description", "watcher_id", "done_ratio", "estimated_hours", "is_private",
        "member_of_group", "assigned_to_role"
    )

    /** Query string of [url]; empty when it has none. */
    private fun query(url: String) = url.substringAfter('?', "")

    /** A filter named [name] appears in the query or as an argument in the text last passed to [notesFor]. */
    private fun has(url: String, name: String): Boolean =
        Regex("(?:^|&)" + Regex.escape(name) + "=").containsMatchIn(query(url)) ||
            Regex("['\"]" + Regex.escape(name) + """['"]\s*[:=,]""").containsMatchIn(whole)

    /**
     * Conventions a write command violates — the write analogue of [notesFor]. Purely structural.
     *
     * @return rule key to message pairs for the violated conventions; empty when none.
     */
    fun writeProblems(cmd: String): List<Pair<String, String>> {
        // Each numbered check below runs on its own, so one command can collect several problems.
        // They are returned in check order.
        val out = mutableListOf<Pair<String, String>>()

        // 1. Redmine silently ignores name-objects ("priority":{"name":...}) — it applies nothing.
        val isIssueEndpoint = Regex("""/issues(?:/\d+)?\.json""").containsMatchIn(cmd)
        // Only opening an object under one of these keys counts. "priority_id":3 does not trigger
        // this check.
        if (isIssueEndpoint &&
            Regex("""\"(?:priority|status|tracker|assigned_to|fixed_version|category)\"\s*:\s*\{""")
                .containsMatchIn(cmd)
        ) {
            out.add(
                "redmine-name-object" to
                    "Redmine ignores {\"priority\":{\"name\":…}}-style objects in a write — nothing would " +
                        "change. Send the numeric id fields instead (priority_id, status_id, tracker_id, " +
                        "assigned_to_id, fixed_version_id, category_id)."
            )
        }

        // 2. Enum ids (priority/status/tracker) are per installation — a literal number is a guess.
        if (isIssueEndpoint &&
            Regex("""\"(?:priority_id|status_id|tracker_id)\"\s*:""").containsMatchIn(cmd)
        ) {
            // Fires whenever one of these id fields is present, even if the number is right,
            // because the check cannot see which ids were already read.
            out.add(
                "redmine-enum-ids" to
                    "Redmine priority, status and tracker ids differ per installation (never assume a number " +
                        "for a name such as High). Unless you already read them in this conversation, first " +
                        "read /enumerations/issue_priorities.json, /issue_statuses.json or /trackers.json as " +
                        "their own step, then propose this write again with the id listed there for the value the user named."
            )
        }

        // 3. Labels are NOT a PATCH field on Gitea/GitHub (silently ignored). The edit API is label-specific.
        if (Regex("/repos/[^/\\s\"'?]+/[^/\\s\"'?]+/issues/\\d+(?:[\"'\\s?]|$)").containsMatchIn(cmd) &&
            Regex("\"labels\"\\s*:").containsMatchIn(cmd)
        ) {
            out.add(
                "gitea-labels-patch" to
                    "Gitea/GitHub labels cannot be changed by editing the issue. " +
                        "POST …/issues/{number}/labels with {\"labels\":[<label ids of that repository>]} " +
                        "adds labels (GET /repos/{owner}/{repo}/labels for the ids); PUT replaces them all."
            )
        }

        // 4. Gitea/GitHub write NUMBER, not ID.
        val numberPath = Regex("""/repos/[^/\s"'?]+/[^/\s"'?]+/issues/(\d+)""")
        // Only the first issue-number path is reported. Any command with such a path gets this
        // note, whatever the number.
        val m = numberPath.find(cmd)
        if (m != null) {
            out.add(
                "gitea-issue-number" to
                    "Gitea/GitHub issue paths take the issue NUMBER (the \"number\" field, what users call " +
                        "#N), not the internal \"id\" field. Check that ${m.groupValues[1]} is the number " +
                        "of the issue the user meant (from the list you read), then propose this write again."
            )
        }

        // 5. Unknown top-level fields — Redmine ignores them silently (partial write).
        if (Regex("""/(?:issues|time_entries)(?:/\d+)?\.json""").containsMatchIn(cmd)) {
            // Greedy, with DOT_MATCHES_ALL, so the body runs from the opening of
            // "issue"/"time_entry" to the end of the command. Nested keys are scanned as well,
            // which is why REDMINE_WRITE_FIELDS lists inner names such as id, value, token and
            // filename. With no wrapper object the body is empty and nothing is flagged.
            val body = Regex("""\{\s*"(?:issue|time_entry)"\s*:\s*\{(.*)""", RegexOption.DOT_MATCHES_ALL)
                .find(cmd)?.groupValues?.get(1) ?: ""
            // The name-object keys are excluded because check 1 already reports them. Only keys
            // made of letters and underscores are considered.
            val unknown = Regex("\"([A-Za-z_]+)\"\\s*:").findAll(body).map { it.groupValues[1] }
                .filter { it !in REDMINE_WRITE_FIELDS && it !in setOf("priority", "status", "tracker", "assigned_to", "fixed_version", "category") }
                .distinct().toList()
            if (unknown.isNotEmpty()) {
                out.add(
                    "redmine-unknown-field" to
                        "Redmine silently ignores fields it does not know (${unknown.joinToString()}) — that " +
                        "part would not change. Issue fields: subject, description, tracker_id, status_id, " +
                        "priority_id, assigned_to_id, fixed_version_id, category_id, parent_issue_id, " +
                        "start_date, due_date, done_ratio, estimated_hours, notes; time entry fields: " +
                        "issue_id, user_id, hours, activity_id, spent_on, comments."
                )
            }
        }

        // 6. Gitea labels body must be {"labels":[<ids>]} — an array is rejected.
        if (Regex("/issues/\\d+/labels").containsMatchIn(cmd) &&
            Regex("(?:-d|--data(?:-raw|-binary)?|--json)\\s+['\"]\\s*\\[").containsMatchIn(cmd)
        ) {
            out.add(
                "gitea-labels-body" to
                    "The labels request body must be an object: {\"labels\":[<label ids>]} — a bare array is rejected."
            )
        }
        return out
    }

    /** Query parameters of a URL that are not in [known]. */
    private fun unknownParams(url: String, known: Set<String>): List<String> =
        query(url)
            .split('&')
            .map { it.substringBefore('=').substringBefore('[').substringBefore("%5B").trim() }
            .filter { it.isNotEmpty() }
            .filter { name -> name !in known && !name.matches(Regex("cf_\\d+")) && !name.contains('{') }

    /**
     * Endpoint reminder for a 404/"not found" result: lists the REST paths of the API the command
     * targets, so the next attempt uses an existing path. Null when the output shows no 404 or the
     * API is not recognized.
     */
    fun notFoundHint(command: String, output: String): String? {
        // Only the first 4000 characters are searched. (?i) makes both the 404 and the "not found"
        // alternative case-insensitive.
        if (!Regex("(?i)\\b404\\b|not found").containsMatchIn(output.take(4000))) return null
        // Redmine family (path mentions .json or the Redmine API-key header).
        if (command.contains("X-Redmine-API-Key") ||
            Regex("/issues\\.json|/projects\\.json").containsMatchIn(command)
        ) {
            // Redmine is tested first, so a command that matches both families gets the Redmine
            // list.
            return "Redmine REST paths (all end in .json, no /api prefix): /projects.json, " +
                "/projects/{id}/versions.json, /issues.json, /issues/{id}.json, /time_entries.json, " +
                "/users.json, /projects/{id}/memberships.json, /trackers.json, /issue_statuses.json, " +
                "/enumerations/issue_priorities.json, /enumerations/time_entry_activities.json, " +
                "/issue_categories via /projects/{id}/issue_categories.json."
        }
        // Gitea/GitHub path family.
        if (Regex("/api/v1/(?:repos|orgs|user)\\b").containsMatchIn(command)) {
            return "Gitea REST paths (under /api/v1): /user/repos, /orgs/{org}/repos, /repos/search?q=, " +
                "/repos/{owner}/{repo}, /repos/{owner}/{repo}/issues, /repos/{owner}/{repo}/issues/{number}, " +
                "…/issues/{number}/comments, /repos/{owner}/{repo}/labels, /repos/{owner}/{repo}/milestones, " +
                "/repos/{owner}/{repo}/pulls."
        }
        return null
    }

    /**
     * A zero-hit exact `subject=` search against /issues.json: Redmine's subject=<text> matches the
     * EXACT title only — finding titles that merely contain <text> needs the ~<text> operator. This
     * note keeps the model from concluding that no such issue exists. Null when the value already
     * uses ~.
     */
    fun redmineExactSubjectNote(command: String, output: String): String? {
        // Only the first 2000 characters of output are checked for "total_count":0. A nonzero
        // count, or output without that field, returns null.
        if (!command.contains("/issues.json") ||
            !Regex("\"total_count\"\\s*:\\s*0\\b").containsMatchIn(output.take(2000))
        ) return null
        // The preceding ?, &, quote or whitespace covers both a URL query and a --data-urlencode
        // "subject=..." argument. The value stops at &, a quote or whitespace.
        val m = Regex("""[?&"\s]subject=([^&"'\s]*)""").find(command) ?: return null
        val term = m.groupValues[1]
        // Contains-searches are recognised whether ~ is written raw or percent-encoded as %7E.
        if (term.startsWith("~") || term.startsWith("%7E", ignoreCase = true)) return null
        return "Redmine subject=<text> matches only a title that is exactly that text. To find titles " +
            "that contain it, use subject=~<text> (curl -G … --data-urlencode \"subject=~<text>\"). " +
            "An empty result from an exact-title search does not mean no such issue exists."
    }

    /**
     * A curl call whose URL carries non-ASCII characters unencoded (hand-built `?query=한글` instead of
     * --data-urlencode / -G) is often matched literally, so the server returns an empty result without
     * an error. The note asks the model to percent-encode before trusting such a result.
     */
    fun rawNonAsciiUrlNote(command: String): String? {
        // Commands containing SOLTEMEX_FETCH_ALL never get this note.
        if (command.contains("SOLTEMEX_FETCH_ALL")) return null
        // The lazy [^\n]*? takes the first URL on the curl's own line that holds at least one
        // non-ASCII character.
        val m = Regex("""\bcurl\b[^\n]*?(https?://[^\s"']*[^\x00-\x7F][^\s"']*)""").find(command)
            ?: return null
        val url = m.groupValues[1]
        // The URL is cut to 120 characters to keep the note short.
        return "This curl URL carries non-ASCII characters unencoded (${url.take(120)}) — many servers " +
            "then match nothing and return an empty or zero result. Percent-encode them (curl -G \"<base " +
            "URL>\" --data-urlencode \"name=value\") before trusting an empty result."
    }

    /**
     * A curl call whose query contains percent escapes (or raw <> markers) may be mis-encoded, so that a
     * value swallows other parameters or changes their meaning. Show the decoded name/value pairs so the
     * model sees what the server reads.
     */
    fun handEncodedQueryNote(command: String): String? {
        if (command.contains("SOLTEMEX_FETCH_ALL")) return null
        // Needs a '?' and at least one %XX escape or < / > somewhere after it. A plain ASCII query
        // returns null.
        val m = Regex(
            """\bcurl\b[^\n]*?(https?://[^\s"']*\?[^\s"']*(?:%[0-9A-Fa-f]{2}|[<>])[^\s"']*)"""
        ).find(command) ?: return null
        // A part without '=' gets an empty value. Example: subject=%7Efoo&x becomes subject =
        // "~foo"; x = "".
        val pairs = m.groupValues[1].substringAfter('?').split('&').filter { it.isNotEmpty() }
            .map { part -> "${decodeQueryPart(part.substringBefore('='))} = \"${decodeQueryPart(part.substringAfter('=', ""))}\"" }
        // The joined pairs are capped at 300 characters.
        return "The server reads this curl URL's query as: ${pairs.joinToString("; ").take(300)} — check " +
            "each name and value is exactly what you meant (a value that swallowed another parameter, " +
            "or a name with an operator stuck to it, is ignored or matches nothing). Hand-encoded " +
            "non-ASCII is often garbled; let curl encode values (curl -G \"<base URL>\" --data-urlencode " +
            "\"name=value\") and query again before trusting an empty or unfiltered result."
    }

    /**
     * URLDecoder throws on malformed escapes such as %zz or a trailing %4. The raw part is then
     * shown instead of failing the whole note.
     */
    private fun decodeQueryPart(s: String): String = try {
        URLDecoder.decode(s, Charsets.UTF_8) // also maps '+' to space, like query parsers
    } catch (e: Throwable) {
        s
    }

    /**
     * Notes of the rules matching the API URLs found in [text], deduplicated. [text] is kept for the
     * rules that look at the whole command.
     */
    @Synchronized
    fun notesFor(text: String): List<String> {
        // whole is set before any rule runs because has() and the /users.json rule read it.
        // @Synchronized keeps a concurrent call from swapping in another text mid-evaluation. A
        // parameter written as a quoted key anywhere in the text (e.g. "status_id": "*")
        // suppresses its rule for every URL in that text.
        whole = text
        // TOKEN stops at quotes, parentheses, backticks and backslashes, so a URL embedded in code
        // ends there. distinct() drops a note that several URLs triggered.
        return TOKEN.findAll(text).map { it.value }.flatMap { url ->
            val path = url.substringBefore('?')
            RULES.filter { rule ->
                rule.path.containsMatchIn(path + if (url.contains('?')) "?" else "") && rule.applies(url)
            }.map { it.note }
        }.distinct().toList()
    }
}
