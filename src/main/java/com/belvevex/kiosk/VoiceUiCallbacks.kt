/*
 * Receives voice events for the UI: transcripts with a final flag, wake-word hits, and status
 * text.
 */
package com.belvevex.kiosk

interface VoiceUiCallbacks {
    fun onTranscript(text: String, isFinal: Boolean)
    fun onWakeWordDetected()
    fun onKwsStatusChanged(statusText: String)
    fun onVoiceState(state: String)
}
