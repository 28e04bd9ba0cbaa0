/*
 * Smooths position fixes. The first fix is taken as is. Each later fix moves the estimate toward
 * itself by a gain that weighs the grown estimate variance against the fix's squared accuracy.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities

/**
 * A Kalman filter on latitude and longitude. The position's variance (in m²) grows with the time
 * since the last fix at [q] metres per second and shrinks with each fix by the fix's accuracy.
 */
class KalmanLocation(private var q: Float) {

    private var lat = 0.0
    private var lng = 0.0
    private var timeMs = 0L
    // Negative until the first fix.
    private var variance = -1.0

    /**
     * Counts fixes in a row that lay too far from the estimate; the caller resets it.
     */
    var consecutiveRejectCount = 0

    fun get_lat(): Double = lat

    fun get_lng(): Double = lng

    fun Process(latMeasurement: Double, lngMeasurement: Double, accuracy: Float, timeMs: Long, qMetresPerSecond: Float) {
        q = qMetresPerSecond
        // Accuracy below 1 m counts as 1 m, so the measurement variance is at least 1 and the gain
        // stays below 1.
        val measurementVariance = maxOf(accuracy, 1f).toDouble().let { it * it }
        if (variance < 0) {
            lat = latMeasurement
            lng = lngMeasurement
            this.timeMs = timeMs
            variance = measurementVariance
            return
        }
        val elapsedMs = timeMs - this.timeMs
        if (elapsedMs > 0) {
            // Example: variance 25, 2000 ms elapsed and q 3 give 25 + 2000·9/1000 = 43. A fix with
            // accuracy 5 (variance 25) then gets a gain of 43/68 ≈ 0.63 and leaves a variance of
            // about 15.8. Equal or earlier times add nothing and keep the stored time.
            variance += elapsedMs * q.toDouble() * q / 1000.0
            this.timeMs = timeMs
        }
        val gain = variance / (variance + measurementVariance)
        lat += gain * (latMeasurement - lat)
        lng += gain * (lngMeasurement - lng)
        variance *= (1 - gain)
    }
}
