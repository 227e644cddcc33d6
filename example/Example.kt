package com.altarel.camlink

import java.io.File

/** Replays gate calls from a text file, one call a line, and prints each gate's answer. */
fun main(args: Array<String>) {
    require(args.size == 1) { "usage: give one file of gate calls" }
    val vehicle = VehicleInferenceGate()
    val capture = CaptureRearmGate()
    println("${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME}")
    File(args[0]).forEachLine { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return@forEachLine
        val words = line.split(Regex("\\s+"))
        val result = try {
            when (words.take(2).joinToString(" ")) {
                "vehicle observe" -> vehicle.observe(fingerprint(words.getOrNull(2)) ?: IntArray(0))
                "vehicle arm" -> vehicle.arm(fingerprint(words.getOrNull(2)))
                "vehicle blocked" -> vehicle.onServerBlocked(words[2])
                "vehicle reset" -> vehicle.reset()
                "capture observe" ->
                    capture.observe(words.getOrNull(2)?.takeIf { it != "-" }, fingerprint(words.getOrNull(3)))
                "capture arm" -> capture.arm(fingerprint(words.getOrNull(2)))
                "capture reset" -> capture.reset()
                else -> "unknown"
            }
        } catch (e: RuntimeException) {
            "unknown"  // a missing reason or a fingerprint that is not numbers
        }
        println("$line -> ${if (result == Unit) "done" else result}")
    }
}

/** Comma-separated integers; `-` or nothing is null. */
private fun fingerprint(word: String?): IntArray? =
    if (word == null || word == "-") null else word.split(",").map { it.trim().toInt() }.toIntArray()
