/*
 * Limits server requests by comparing integer fingerprints of frames through their mean absolute
 * difference. In normal mode, observe waits until consecutive frames differ by no more than the
 * stable threshold. It then allows up to maxAttempts requests and skips frames too close to the
 * last one sent. arm switches to an exit-wait mode that holds attempts at the limit until enough
 * frames in a row differ strongly from the captured scene. onServerBlocked adjusts the attempt
 * count from the server's reason, and every stored fingerprint is a copy.
 */
package com.altarel.camlink

/**
 * Decides from frame fingerprints when a frame is stable and new enough to be
 * sent to the server.
 */
internal class VehicleInferenceGate(
    private val maxAttempts: Int = 3,
    private val stableObservationsRequired: Int = 2,
    private val stableThreshold: Double = 12.0,
    private val repeatedThreshold: Double = 3.0,
    private val sceneChangeThreshold: Double = 35.0,
    private val exitObservationsRequired: Int = 2,
) {
    data class Observation(
        val shouldRequestServer: Boolean,
        val rearmed: Boolean,
        val reason: String,
        val attempts: Int,
    )

    private var previous: IntArray? = null
    private var lastSent: IntArray? = null
    private var captured: IntArray? = null
    private var stableObservations = 0
    private var attempts = 0
    private var exitObservations = 0
    private var awaitingExit = false

    fun reset() {
        previous = null
        lastSent = null
        captured = null
        stableObservations = 0
        attempts = 0
        exitObservations = 0
        awaitingExit = false
    }

    fun arm(capturedFingerprint: IntArray?) {
        // Block further requests until the scene has moved away from the captured one.
        captured = capturedFingerprint?.copyOf()
        previous = capturedFingerprint?.copyOf()
        lastSent = capturedFingerprint?.copyOf()
        stableObservations = 0
        // The attempt count stays at the limit during the exit wait, and that value is what
        // exit-wait observations report.
        attempts = maxAttempts
        exitObservations = 0
        awaitingExit = true
    }

    fun observe(fingerprint: IntArray): Observation {
        if (awaitingExit) {
            // With a null captured fingerprint, delta is infinite, so every frame counts as
            // changed and the exit is confirmed after exitObservationsRequired frames.
            val changedFromCaptured = delta(captured, fingerprint) >= sceneChangeThreshold
            exitObservations = if (changedFromCaptured) exitObservations + 1 else 0
            previous = fingerprint.copyOf()
            if (!changedFromCaptured) {
                return Observation(false, false, "waiting_for_vehicle_exit", attempts)
            }
            val rearmed = exitObservations >= exitObservationsRequired
            if (rearmed) {
                awaitingExit = false
                // The frame that completes the exit counts as the first of a new stable run, so
                // one more steady frame meets the default stability requirement of 2.
                stableObservations = 1
                attempts = 0
                lastSent = null  // forget the captured scene so the next vehicle is not a repeat
            }
            return Observation(true, rearmed, "confirming_vehicle_exit", attempts)
        }

        val movedFromPrevious = delta(previous, fingerprint)
        // delta is infinite when previous is null or the sizes differ, which also passes
        // sceneChangeThreshold and so resets the attempts.
        if (previous == null || movedFromPrevious > stableThreshold) {
            stableObservations = 1
            if (movedFromPrevious >= sceneChangeThreshold) {
                // Large scene change: start counting attempts afresh.
                attempts = 0
                lastSent = null
            }
            previous = fingerprint.copyOf()
            return Observation(false, false, "waiting_for_stability", attempts)
        }

        // With the defaults, a frame whose mean difference from the previous one is 5 (not above
        // 12) raises the run to 2 and passes the stability check.
        stableObservations++
        previous = fingerprint.copyOf()
        if (stableObservations < stableObservationsRequired) {
            return Observation(false, false, "waiting_for_stability", attempts)
        }
        if (attempts >= maxAttempts) {
            return Observation(false, false, "attempt_limit", attempts)
        }
        // A null lastSent gives an infinite delta, so the first frame after a reset, rearm or
        // large scene change is never treated as a repeat.
        if (delta(lastSent, fingerprint) < repeatedThreshold) {
            return Observation(false, false, "repeated_frame", attempts)
        }

        attempts++
        lastSent = fingerprint.copyOf()
        return Observation(true, false, "stable_vehicle", attempts)
    }

    /**
     * attempt_limit fills the count so no request goes out until a large scene change or a rearm.
     * waiting_for_vehicle restores the full budget. Any other reason refunds one attempt and
     * forgets lastSent so the same frame may be sent again.
     */
    fun onServerBlocked(reason: String) {
        when (reason) {
            "attempt_limit" -> attempts = maxAttempts
            "waiting_for_vehicle" -> attempts = 0
            else -> {
                attempts = (attempts - 1).coerceAtLeast(0)
                lastSent = null
            }
        }
    }

    /**
     * Returns the mean absolute element difference, summed as Long. Inputs that cannot be compared
     * return positive infinity, which observe treats as both unstable and a scene change.
     */
    private fun delta(first: IntArray?, second: IntArray?): Double {
        if (first == null || second == null || first.isEmpty() || first.size != second.size) {
            return Double.POSITIVE_INFINITY
        }
        val sum = first.indices.sumOf { index ->
            kotlin.math.abs(first[index] - second[index]).toLong()
        }
        return sum.toDouble() / first.size
    }
}
