package io.soltemex.plugins.telegram

/**
 * The message keeps only the first 500 characters of the body; responseBody holds it in full.
 */
class TelegramApiException(val code: Int, val responseBody: String) :
    RuntimeException("Telegram API error $code: ${responseBody.take(500)}")
