/*
 * Serves the JWT-protected /templates endpoints that upload, list and delete templates stored in
 * the default TemplateRegistry. An upload collects multipart fields into local variables and
 * validates them in a fixed order. It then checks permission, copies the bytes into a temporary
 * file, extracts variables from that file and registers the template. Listing and deletion both
 * look templates up through the registry's list for the caller's user id and project id. The
 * private check functions return an ApiError, or null to allow the request, and a handler sends
 * any non-null error back as 403 Forbidden.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.call
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.config.AUTH_JWT
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.templates.TemplateMetadata
import io.soltemex.templates.TemplateRegistry
import io.soltemex.templates.TemplateVariableExtractor
import io.soltemex.templates.Visibility
import java.io.File
import kotlin.random.Random

fun Route.templateRoutes() {
    route("/templates") {
        // All three handlers sit inside this block, so each one assumes a UserPrincipal is present
        // and uses !!, which throws if none is.
        authenticate(AUTH_JWT) {
            // POST / - Upload template
            post {
                val principal = call.principal<UserPrincipal>()!!
                val multipart = call.receiveMultipart()

                // These nullable locals are filled while the parts stream past and are only read
                // after the whole body has been consumed.
                var fileBytes: ByteArray? = null
                var fileName: String? = null
                var name: String? = null
                var plugin: String? = null
                var visibility: Visibility = Visibility.PERSONAL
                var invalidVisibility: String? = null
                var projectId: String? = null

                multipart.forEachPart { part ->
                    when (part) {
                        is PartData.FileItem -> {
                            // If the request has several file parts, each one overwrites these, so
                            // only the last file is kept.
                            fileName = part.originalFileName
                            fileBytes = part.streamProvider().readBytes()
                        }
                        is PartData.FormItem -> {
                            when (part.name) {
                                "name" -> name = part.value
                                "plugin" -> plugin = part.value
                                "visibility" -> {
                                    // Matching is case-insensitive, so "Org" or "ORG" becomes ORG.
                                    // An unmatched value is kept as sent so the error can quote
                                    // it.
                                    val parsed = part.value.lowercase().let { v ->
                                        Visibility.entries.find { it.name.lowercase() == v }
                                    }
                                    // Remember an unknown value so the request can be rejected below
                                    if (parsed != null) visibility = parsed else invalidVisibility = part.value
                                }
                                "project_id" -> projectId = part.value
                            }
                        }
                        else -> {}
                    }
                    // Each part is disposed after its content has been read or its value copied.
                    part.dispose()
                }

                val bytes = fileBytes ?: return@post call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError("NO_FILE", "No file part in multipart request")
                )
                // Without a 'name' field the full uploaded filename is used, extension included.
                // For example, "report.docx" becomes the template name "report.docx".
                val tplName = name ?: fileName ?: return@post call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError("BAD_REQUEST", "Missing 'name' field and no filename")
                )

                // Infer plugin from file extension if not provided
                val resolvedPlugin = plugin ?: inferPluginFromExt(fileName ?: "") ?: return@post call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError("MISSING_PLUGIN", "Cannot infer plugin from extension. Provide 'plugin' field.")
                )

                // Reject unknown visibility
                invalidVisibility?.let { v ->
                    return@post call.respond(
                        HttpStatusCode.BadRequest,
                        ApiError(
                            "INVALID_VISIBILITY",
                            "Unknown visibility value: '$v'. Valid values: personal, project, org"
                        )
                    )
                }

                // AuthZ check
                val authzError = checkUploadAuthz(principal, visibility, projectId)
                // The permission check only runs once every field has passed validation.
                if (authzError != null) {
                    return@post call.respond(HttpStatusCode.Forbidden, authzError)
                }

                // Write bytes to a temp file for the template library
                val tempDir = File(System.getProperty("java.io.tmpdir"), "soltemex-uploads")
                // mkdirs returns false when the directory already exists, and its result is
                // ignored.
                tempDir.mkdirs()
                // The suffix keeps only letters and digits after the last dot. "a.b.do-cx" gives
                // "docx", a name without a dot such as "report" gives "report", and a null
                // filename gives "file". Random.nextInt(10000) adds a number from 0 to 9999.
                val tempFile = File(tempDir, "tpl_${System.currentTimeMillis()}_${Random.nextInt(10000)}.${
                    (fileName ?: "file").substringAfterLast('.').filter { it.isLetterOrDigit() }
                }")
                tempFile.writeBytes(bytes)

                // Variable extraction and registration both read tempFile. The finally block
                // deletes it whether they succeed or throw.
                try {
                    val metadata = TemplateRegistry.default().register(
                        sourceFile = tempFile,
                        name = tplName,
                        plugin = resolvedPlugin,
                        visibility = visibility,
                        ownerId = principal.userId.toString(),
                        projectId = projectId,
                        variables = TemplateVariableExtractor.extract(tempFile, resolvedPlugin)
                    )
                    call.respond(HttpStatusCode.Created, metadata.toDto())
                } finally {
                    tempFile.delete()
                }
            }

            // GET / - List templates
            get {
                val principal = call.principal<UserPrincipal>()!!
                val visParam = call.request.queryParameters["visibility"]
                // An unrecognised visibility query value returns 400 from inside the let. A
                // missing one leaves visibility null, which means no filter.
                val visibility = visParam?.let { v ->
                    Visibility.entries.find { it.name.lowercase() == v.lowercase() }
                        ?: return@get call.respond(
                            HttpStatusCode.BadRequest,
                            ApiError("INVALID_VISIBILITY", "Valid values: personal, project, org")
                        )
                }
                // The filter is applied after listing, so total counts only the templates that
                // pass it, not everything the registry returned.
                val results = TemplateRegistry.default().list(principal.userId, principal.projectId?.toString())
                    .filter { visibility == null || it.visibility == visibility }
                call.respond(ListTemplatesResponse(
                    items = results.map { it.toDto() },
                    total = results.size.toLong()
                ))
            }

            // DELETE /{name} - Delete template
            delete("/{name}") {
                val principal = call.principal<UserPrincipal>()!!
                // The route pattern always binds {name}, so the !! cannot fail here.
                val name = call.parameters["name"]!!
                // Only the first listed template with this name is used. Its plugin, visibility
                // and project id decide which entry is deleted below.
                val existing = TemplateRegistry.default().list(principal.userId, principal.projectId?.toString())
                    .firstOrNull { it.name == name }
                    ?: return@delete call.respond(
                        HttpStatusCode.NotFound,
                        ApiError("TEMPLATE_NOT_FOUND", "Template not found: $name")
                    )

                // AuthZ check
                val authzError = checkDeleteAuthz(principal, existing.visibility)
                    ?: checkDeleteOwnership(principal, existing)
                // checkDeleteOwnership only runs when checkDeleteAuthz returned null, so the role
                // or context error takes precedence.
                if (authzError != null) {
                    return@delete call.respond(HttpStatusCode.Forbidden, authzError)
                }

                val deleted = TemplateRegistry.default().delete(
                    name, existing.plugin, existing.visibility, principal.userId, existing.projectId
                )
                // A false result from the registry is reported as 404 even though the lookup above
                // found the template.
                if (deleted) {
                    call.respond(HttpStatusCode.NoContent)
                } else {
                    call.respond(HttpStatusCode.NotFound,
                        ApiError("TEMPLATE_NOT_FOUND", "Template not found: $name"))
                }
            }
        }
    }
}

// Maps a file extension to the plugin that handles it
private fun inferPluginFromExt(fileName: String): String? =
    when (fileName.substringAfterLast('.', "").lowercase()) {
        "docx" -> "word"
        "pptx" -> "powerpoint"
        "xlsx", "xlsm" -> "spreadsheet"
        else -> null
    }

/**
 * Decides whether the caller may upload at the requested visibility. PERSONAL is always allowed.
 * PROJECT needs a non-blank project_id and a project in the principal. The ids must also match
 * unless the caller has an ADMIN role, compared case-insensitively. For example, requested "42"
 * with principal project 7 fails for a plain user but passes for ADMIN. An ADMIN without a project
 * context still gets NO_PROJECT_CONTEXT, because that branch is tested first. ORG needs ADMIN or
 * OWNER.
 */
private fun checkUploadAuthz(
    principal: UserPrincipal,
    visibility: Visibility,
    requestedProjectId: String?
): ApiError? = when (visibility) {
    Visibility.PERSONAL -> null
    Visibility.PROJECT -> {
        if (requestedProjectId.isNullOrBlank()) {
            ApiError("MISSING_PROJECT_ID", "PROJECT visibility requires 'project_id' form field")
        } else if (principal.projectId == null) {
            ApiError("NO_PROJECT_CONTEXT", "User is not in a project context")
        } else if (principal.projectId.toString() != requestedProjectId &&
            !principal.roles.any { it.equals("ADMIN", ignoreCase = true) }
        ) {
            ApiError(
                "PROJECT_MISMATCH",
                "User project ${principal.projectId} does not match requested project $requestedProjectId"
            )
        } else {
            null
        }
    }
    Visibility.ORG -> {
        if (!principal.roles.any { it.equals("ADMIN", ignoreCase = true) } &&
            !principal.roles.any { it.equals("OWNER", ignoreCase = true) }
        ) {
            ApiError("ADMIN_REQUIRED", "ORG visibility requires ADMIN or OWNER role")
        } else {
            null
        }
    }
}

/**
 * This is the role-level check for deletion, and ownership is checked separately. PROJECT passes
 * if the caller has a project context or ADMIN. It does not compare project ids;
 * checkDeleteOwnership does that.
 */
private fun checkDeleteAuthz(principal: UserPrincipal, visibility: Visibility): ApiError? =
    when (visibility) {
        Visibility.PERSONAL -> null
        Visibility.PROJECT -> {
            if (principal.projectId == null &&
                !principal.roles.any { it.equals("ADMIN", ignoreCase = true) }
            ) {
                ApiError("FORBIDDEN", "Project deletion requires project context or ADMIN")
            } else {
                null
            }
        }
        Visibility.ORG -> {
            if (!principal.roles.any { it.equals("ADMIN", ignoreCase = true) } &&
                !principal.roles.any { it.equals("OWNER", ignoreCase = true) }
            ) {
                ApiError("ADMIN_REQUIRED", "ORG deletion requires ADMIN or OWNER role")
            } else {
                null
            }
        }
    }

/**
 * For PERSONAL the stored ownerId must equal the caller's userId as a string. For PROJECT the
 * caller's project id string must equal the template's projectId, unless the caller is ADMIN. A
 * caller with no project matches only a template whose projectId is null. ORG needs nothing
 * further, because checkDeleteAuthz already required ADMIN or OWNER.
 */
private fun checkDeleteOwnership(principal: UserPrincipal, template: TemplateMetadata): ApiError? =
    when (template.visibility) {
        Visibility.PERSONAL -> {
            if (template.ownerId != principal.userId.toString()) {
                ApiError("FORBIDDEN", "Personal templates can only be deleted by their owner")
            } else {
                null
            }
        }
        Visibility.PROJECT -> {
            if (principal.projectId?.toString() != template.projectId &&
                !principal.roles.any { it.equals("ADMIN", ignoreCase = true) }
            ) {
                ApiError("PROJECT_MISMATCH", "Template belongs to a different project")
            } else {
                null
            }
        }
        Visibility.ORG -> null
    }

/**
 * Visibility is sent in lowercase, the same form that the upload and list requests accept.
 */
private fun TemplateMetadata.toDto(): TemplateDto = TemplateDto(
    name,
    plugin,
    visibility.name.lowercase(),
    ownerId,
    projectId,
    variables,
    fillableCells,
    description,
    createdAt,
    ext
)
