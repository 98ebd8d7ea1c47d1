package com.belvevex.kiosk

sealed class SttResult {
    data class Success(val text: String) : SttResult()

    /** The server answered 503: it has no speech-to-text configured. */
    object Unconfigured503 : SttResult()

    data class Failure(val message: String) : SttResult()
}
