/*
 * Assembles the JSON Schema input for the execute_task tool. Each parameter becomes a named
 * property written by its own describer, and ExecuteTaskRequired supplies the required list.
 */
package io.soltemex.governor

import io.soltemex.execution.impl.ToolDefinition
import io.soltemex.governor.ExecuteTaskRequired.describeExecuteTaskRequired
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object ExecuteTaskParameters {

    fun JsonObjectBuilder.describeExecuteTaskParameters() {
        // Each putJsonObject call opens a nested object under the key and hands its builder to the
        // referenced function, which writes that property's type and description.
        putJsonObject("task_description", JsonObjectBuilder::buildTaskDescriptionSchema)

        putJsonObject("task_type", JsonObjectBuilder::buildTaskTypeSchema)

        putJsonObject("output_format", JsonObjectBuilder::buildOutputKindSchema)

        putJsonObject("target_slides", JsonObjectBuilder::buildSlideCountSchema)

        putJsonObject("skip_research", JsonObjectBuilder::buildSkipResearchSchema)

        // These four references take the builder as a plain parameter rather than as a receiver;
        // putJsonObject accepts both shapes alike.
        putJsonObject("fresh_start", FreshStartSchema::describeFreshStart)

        putJsonObject("include_images", IncludeImagesSchema::describeIncludeImages)

        putJsonObject("edit_existing", EditExistingSchema::describeEditExisting)

        putJsonObject("checkpoint_action", CheckpointActionSchema::describeCheckpointAction)
    }

    /** The `execute_task` tool the turn engine offers, on these parameters. */
    val tool: ToolDefinition by lazy {
        // The lazy delegate builds this definition on first read, and every later read returns the
        // same ToolDefinition.
        ToolDefinition(
            name = "execute_task",
            description = "작업을 실행합니다. task_type DOCUMENT_AUTHOR 는 보고서·슬라이드 문서를 리서치부터 조립까지 만들어 세션 폴더에 HTML 로 저장합니다.",
            inputSchema = buildJsonObject {
                // The schema follows the JSON Schema object shape: a type of object, then
                // properties and required side by side.
                put("type", "object")
                putJsonObject("properties") { describeExecuteTaskParameters() }
                // Only task_description and task_type are required, so callers may leave out every
                // other property.
                putJsonArray("required") { describeExecuteTaskRequired() }
            },
        )
    }
}
