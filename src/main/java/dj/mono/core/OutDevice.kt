package dj.mono.core

/**
 * O ieșire audio disponibilă (dispozitiv + numerele de canale suportate).
 */
data class OutDevice(val id: Int, val type: Int, val name: String, val channelCounts: IntArray)
