/*
 * Lists the distinct states the microphone handling can be in.
 */
package com.belvevex.kiosk

enum class MicMode {
    STOPPED,
    KWS_IDLE,
    CAPTURE_SERVER_WAV,
    CAPTURE_ANDROID_STT,
    PAUSED_ECHO_GUARD,
}
