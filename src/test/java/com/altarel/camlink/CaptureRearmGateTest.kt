/*
 * Unit tests drive one CaptureRearmGate through arm, observe and reset and compare each returned
 * Observation, then check hasSceneChanged on null, empty, mismatched and near fingerprints.
 */
package com.altarel.camlink

import com.altarel.camlink.CaptureRearmGate.Companion.hasSceneChanged
import com.altarel.camlink.CaptureRearmGate.Observation
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CaptureRearmGateTest {
    private val gate = CaptureRearmGate()
    private val car = intArrayOf(100, 120)
    private val empty = intArrayOf(0, 0)
    private val idle = Observation(false, false, 0, false)

    @Test
    fun `stays disarmed until enough plate-free changed observations`() {
        assertEquals(idle, gate.observe(null, empty))
        gate.arm(car)
        assertEquals(Observation(true, false, 1, true), gate.observe(null, empty))
        // A plate reading sends the count back to 0, and a blank plate on the next line counts as
        // no plate.
        assertEquals(Observation(true, false, 0, false), gate.observe("AB123", empty))
        assertEquals(Observation(true, false, 1, true), gate.observe(" ", empty))
        // A fingerprint equal to the armed one is no change, so the count falls to 0 again.
        assertEquals(Observation(true, false, 0, false), gate.observe(null, car))
        gate.observe(null, empty)
        // Two changed, plate-free frames in a row flip both flags and leave the gate idle.
        assertEquals(Observation(false, true, 2, true), gate.observe(null, empty))
        assertFalse(gate.awaitingVehicleExit)
        assertEquals(idle, gate.observe(null, empty))
    }

    @Test
    fun `reset disarms and arm copies the fingerprint`() {
        gate.arm(car)
        gate.reset()
        assertEquals(idle, gate.observe(null, empty))
        val fingerprint = car.copyOf()
        gate.arm(fingerprint)
        // Editing the caller's array after arm changes nothing, since the original car still reads
        // as unchanged.
        fingerprint[0] = 0
        assertEquals(Observation(true, false, 0, false), gate.observe(null, car))
    }

    @Test
    fun `hasSceneChanged compares fingerprints`() {
        assertTrue(hasSceneChanged(null, car, 18.0))
        assertTrue(hasSceneChanged(car, null, 18.0))
        assertTrue(hasSceneChanged(IntArray(0), IntArray(0), 18.0))
        assertTrue(hasSceneChanged(car, intArrayOf(100), 18.0))
        // Differences of 30 and 0 average 15, so 18 gives no change and 15 gives a change.
        assertFalse(hasSceneChanged(intArrayOf(10, 20), intArrayOf(40, 20), 18.0))
        assertTrue(hasSceneChanged(intArrayOf(10, 20), intArrayOf(40, 20), 15.0))
    }
}
