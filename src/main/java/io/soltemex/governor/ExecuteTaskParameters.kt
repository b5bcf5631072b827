package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

object ExecuteTaskParameters {

    /**
     * Each key is a property name the model fills in, so renaming one changes what callers read
     * back. Only task_description and task_type are listed in ExecuteTaskRequired.
     */
    fun JsonObjectBuilder.describeExecuteTaskParameters() {
        putJsonObject("task_description", JsonObjectBuilder::buildTaskDescriptionSchema)

        putJsonObject("task_type", JsonObjectBuilder::buildTaskTypeSchema)

        putJsonObject("output_format", JsonObjectBuilder::buildOutputKindSchema)

        putJsonObject("target_slides", JsonObjectBuilder::buildSlideCountSchema)

        putJsonObject("skip_research", JsonObjectBuilder::buildSkipResearchSchema)

        putJsonObject("fresh_start", FreshStartSchema::describeFreshStart)

        putJsonObject("include_images", IncludeImagesSchema::describeIncludeImages)

        putJsonObject("edit_existing", EditExistingSchema::describeEditExisting)

        putJsonObject("checkpoint_action", CheckpointActionSchema::describeCheckpointAction)
    }
}
