/*
 * Immutable snapshot of device resources that DeviceInfo publishes; totalMem starts at 1, and
 * DeviceInfo reads a larger value as storage already measured.
 */
package com.bellarix.combocleaner.utils

data class DeviceInfoUiState(
    val usedRam: Long = 0,
    val progressRam: Double = 0.0,
    val usedMem: Long = 0,
    val totalRam: Long = 0,
    val totalMem: Long = 1,
    val freeMem: Long = 0,
    val progressMem: Double = 0.0,
    val internetAvailable: Boolean = false,
    val batteryLevel: Float = 0F,
    val totalHeap: Long = 0,
    val usedHeap: Long = 0,
    val freeHeap: Long = 0
)
