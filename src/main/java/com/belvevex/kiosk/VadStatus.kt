/*
 * Lists the states a voice-activity capture can report, from waiting through finished speech or
 * timeout.
 */
package com.belvevex.kiosk

enum class VadStatus {
    WAITING_FOR_SPEECH,
    RECORDING_SPEECH,
    COMPLETE_SPEECH,
    TIMEOUT_NO_SPEECH,
}
