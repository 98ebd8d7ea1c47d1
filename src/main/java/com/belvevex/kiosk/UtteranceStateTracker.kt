/*
 * Holds the id of the one utterance being spoken, so that a stop request or a finish callback
 * clears it exactly once and late finish events for other ids are ignored.
 */
package com.belvevex.kiosk

class UtteranceStateTracker {
    private var activeUtteranceId: String? = null

    @Synchronized
    fun isSpeaking(): Boolean = activeUtteranceId != null

    @Synchronized
    fun onUtteranceStarted(id: String) {
        activeUtteranceId = id
    }

    @Synchronized
    fun onStopRequested(): Boolean {
        if (activeUtteranceId == null) return false
        activeUtteranceId = null
        return true
    }

    @Synchronized
    fun onUtteranceFinished(id: String?): Boolean {
        val active = activeUtteranceId ?: return false
        // A null id matches whatever is active, while a different id is a stale callback that
        // leaves the state unchanged.
        if (id != null && id != active) return false
        activeUtteranceId = null
        return true
    }
}
