package com.belvevex.kiosk

object ScreenBrightnessMapper {
    // -1 leaves the window at the system brightness
    fun toWindowBrightness(level: Double): Float {
        // Levels at or above 0.99 also mean system brightness. Lower levels are floored at 0.02.
        if (level.isNaN() || level < 0.0 || level >= 0.99) return -1f
        return level.toFloat().coerceIn(0.02f, 0.99f)
    }
}
