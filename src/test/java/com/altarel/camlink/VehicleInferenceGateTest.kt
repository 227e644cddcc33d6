/*
 * Unit tests feed fingerprints to one VehicleInferenceGate and check the request flag, reason and
 * attempt count it returns. The cases cover the stability wait, repeated frames, the attempt
 * limit, scene changes, arm with its exit confirmation, reset, and each server-blocked reason.
 * Every test starts from a fresh gate.
 */
package com.altarel.camlink

import kotlin.test.Test
import kotlin.test.assertEquals

class VehicleInferenceGateTest {
    private val gate = VehicleInferenceGate()
    private val car = intArrayOf(100, 120, 90)

    /**
     * Packs the three values each assert checks, so the expected answer fits on one line.
     */
    private fun step(fingerprint: IntArray) =
        gate.observe(fingerprint).let { Triple(it.shouldRequestServer, it.reason, it.attempts) }

    private fun sendCar() {
        gate.observe(car)
        assertEquals(Triple(true, "stable_vehicle", 1), step(car))
    }

    @Test
    fun `waits for stability, sends once, then holds the repeat`() {
        assertEquals(Triple(false, "waiting_for_stability", 0), step(car))
        assertEquals(Triple(true, "stable_vehicle", 1), step(car))
        // Only slightly off the sent frame, so it counts as a repeat and no request is made.
        assertEquals(Triple(false, "repeated_frame", 1), step(intArrayOf(102, 118, 90)))
        // A delta of exactly the repeat threshold is not a repeat.
        assertEquals(Triple(true, "stable_vehicle", 2), step(intArrayOf(103, 124, 92)))
    }

    @Test
    fun `stops at the attempt limit`() {
        sendCar()
        // Each frame moves 5 from the last one, which still counts as stable without being a
        // repeat, so the attempts go 2, 3 and then stop.
        assertEquals(Triple(true, "stable_vehicle", 2), step(intArrayOf(105, 125, 95)))
        assertEquals(Triple(true, "stable_vehicle", 3), step(intArrayOf(110, 130, 100)))
        assertEquals(Triple(false, "attempt_limit", 3), step(intArrayOf(115, 135, 105)))
    }

    @Test
    fun `movement keeps attempts, a large scene change or unusable fingerprint clears them`() {
        sendCar()
        // A shift of 20 per value is movement: it waits but keeps the attempt count.
        assertEquals(Triple(false, "waiting_for_stability", 1), step(intArrayOf(120, 140, 110)))
        // The jump to zeros is a large scene change, and it clears the attempts.
        assertEquals(Triple(false, "waiting_for_stability", 0), step(intArrayOf(0, 0, 0)))
        sendCar()
        // An empty fingerprint also clears the attempts, and a second one still only waits.
        assertEquals(Triple(false, "waiting_for_stability", 0), step(IntArray(0)))
        assertEquals(Triple(false, "waiting_for_stability", 0), step(IntArray(0)))
    }

    @Test
    fun `after arm holds until the vehicle has left, then sends the next vehicle`() {
        sendCar()
        // After arm the attempts read 3, and the gate holds while the car is still in view.
        gate.arm(car)
        val empty = intArrayOf(0, 0, 0)
        assertEquals(Triple(false, "waiting_for_vehicle_exit", 3), step(car))
        // One empty frame starts the confirmation, but the car coming back on the next line
        // restarts the wait.
        assertEquals(Triple(true, "confirming_vehicle_exit", 3), step(empty))
        assertEquals(Triple(false, "waiting_for_vehicle_exit", 3), step(car))
        assertEquals(Triple(true, "confirming_vehicle_exit", 3), step(empty))
        // The second empty frame in a row rearms the gate and clears the attempts, and the next
        // frame is sent as a new vehicle.
        val exit = gate.observe(empty)
        assertEquals(Triple(true, 0, "confirming_vehicle_exit"), Triple(exit.rearmed, exit.attempts, exit.reason))
        assertEquals(Triple(true, "stable_vehicle", 1), step(empty))
    }

    @Test
    fun `arm null counts every frame as changed and reset forgets all`() {
        // With no fingerprint armed, every frame counts as changed, so the second frame rearms.
        gate.arm(null)
        assertEquals(false, gate.observe(car).rearmed)
        assertEquals(true, gate.observe(car).rearmed)
        gate.arm(car)
        gate.reset()
        assertEquals(Triple(false, "waiting_for_stability", 0), step(car))
        assertEquals(Triple(true, "stable_vehicle", 1), step(car))
    }

    @Test
    fun `server blocked reasons`() {
        sendCar()
        gate.onServerBlocked("plate_unreadable")
        // After plate_unreadable the same car is sent again, and the attempt count stays at 1
        // instead of rising to 2.
        assertEquals(Triple(true, "stable_vehicle", 1), step(car))
        gate.onServerBlocked("waiting_for_vehicle")
        // waiting_for_vehicle leaves the same car a repeat with 0 attempts, and attempt_limit sets
        // the count to 3.
        assertEquals(Triple(false, "repeated_frame", 0), step(car))
        gate.onServerBlocked("plate_unreadable")
        assertEquals(Triple(true, "stable_vehicle", 1), step(car))
        gate.onServerBlocked("attempt_limit")
        assertEquals(Triple(false, "attempt_limit", 3), step(car))
    }
}
