/*
 * Names the six LLM provider kinds as constants of one enum.
 */
package io.soltemex.platform.model

/**
 * LLM 프로바이더 타입
 */
enum class LlmProviderType {
    OPENAI,
    ANTHROPIC,
    GOOGLE,
    OLLAMA,
    DEEPSEEK,
    CUSTOM
}
