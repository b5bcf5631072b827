/*
 * Fixed set of six provider constants; declaration order sets each ordinal.
 */
package io.soltemex.platform.model

enum class LlmProvider2 {
    OPENAI, ANTHROPIC, GOOGLE, OLLAMA, DEEPSEEK, CUSTOM
}
