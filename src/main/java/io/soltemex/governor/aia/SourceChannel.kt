package io.soltemex.governor.aia

/**
 * Source channels that AiA can use for information retrieval.
 */
enum class SourceChannel {
    /** Session meta */
    SESSION,
    /** User-uploaded documents */
    DOCUMENT,

    /** Knowledge base */
    KNOWLEDGE,

    /** Web search */
    WEB,

    /** Non-grounded LLM generation */
    LLM,

    /** Active search */
    ACTIVE,

    /** Wikipedia */
    WIKI,

    /** Academic providers */
    ACADEMIC,

    /** Image-to-text conversion */
    IMAGE,

    /** Memory layer */
    MEMORY
}
