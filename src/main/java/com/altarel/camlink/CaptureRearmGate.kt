/*
 * Tracks whether automatic capture is blocked after a capture. arm stores a copy of the captured
 * fingerprint and starts waiting. Each observe call then counts consecutive frames that have no
 * plate and whose fingerprint differs enough from the captured one. When that count reaches the
 * required number, the gate resets itself and reports rearmed; reset clears the wait directly.
 */
package com.altarel.camlink

/**
 * Keeps capture disarmed after a capture until the scene has visibly changed
 * from the captured fingerprint for enough consecutive observations.
 */
internal class CaptureRearmGate(
    private val clearObservationsRequired: Int = 2,
    private val sceneChangeThreshold: Double = 18.0,
) {
    data class Observation(
        val awaitingVehicleExit: Boolean,
        val rearmed: Boolean,
        val clearObservations: Int,
        val sceneChanged: Boolean,
    )

    var awaitingVehicleExit = false
        private set

    private var capturedFingerprint: IntArray? = null
    private var clearObservations = 0

    fun arm(capturedFingerprint: IntArray?) {
        awaitingVehicleExit = true
        this.capturedFingerprint = capturedFingerprint?.copyOf()
        clearObservations = 0
    }

    fun reset() {
        awaitingVehicleExit = false
        capturedFingerprint = null
        clearObservations = 0
    }

    /**
     * A visible plate restarts the count, so with the default of 2 the gate needs two plate-free,
     * changed frames in a row.
     */
    fun observe(plate: String?, fingerprint: IntArray?): Observation {
        if (!awaitingVehicleExit) {
            return Observation(false, false, 0, false)
        }
        if (!plate.isNullOrBlank()) {
            clearObservations = 0
            return Observation(true, false, 0, false)
        }

        val sceneChanged = hasSceneChanged(
            captured = capturedFingerprint,
            current = fingerprint,
            threshold = sceneChangeThreshold,
        )
        // An unchanged frame drops the streak to zero rather than lowering it by one.
        clearObservations = if (sceneChanged) clearObservations + 1 else 0

        if (clearObservations >= clearObservationsRequired) {
            reset()
            // reset() has already zeroed the counter, so the required count is reported in its
            // place.
            return Observation(false, true, clearObservationsRequired, true)
        }
        return Observation(true, false, clearObservations, sceneChanged)
    }

    companion object {
        internal fun hasSceneChanged(
            captured: IntArray?,
            current: IntArray?,
            threshold: Double,
        ): Boolean {
            if (captured == null || current == null) return true
            // Fingerprints that cannot be compared count as a changed scene.
            if (captured.isEmpty() || current.isEmpty() || captured.size != current.size) {
                return true
            }
            // The score is the mean absolute difference per element, with the sum kept as Long.
            // Captured [10, 20] against current [40, 20] gives 30 / 2 = 15, which is below the
            // default 18, so the scene counts as unchanged.
            val mad = captured.indices.sumOf { index ->
                kotlin.math.abs(captured[index] - current[index]).toLong()
            }.toDouble() / captured.size
            return mad >= threshold
        }
    }
}
