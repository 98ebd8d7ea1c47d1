/*
 * Counts taps inside a sliding time window and reports true once enough taps land within it.
 */
package com.belvevex.kiosk

import kotlin.collections.ArrayDeque

class CornerTapDetector(
    private val requiredTaps: Int = 5,
    private val windowMs: Long = 2500L,
) {
    private val timestamps = ArrayDeque<Long>()

    @Synchronized
    fun registerTap(nowMs: Long): Boolean {
        val cutoff = nowMs - windowMs
        while (timestamps.isNotEmpty() && timestamps.first() < cutoff) {
            timestamps.removeFirst()
        }
        timestamps.addLast(nowMs)
        if (timestamps.size >= requiredTaps) {
            // Clearing means that with the default of 5, a sixth quick tap starts a fresh count
            // instead of firing again.
            timestamps.clear()
            return true
        }
        return false
    }
}
