/*
 * The layout is two little-endian 4-byte ints for rows and cols, then one 4-byte int per cell in
 * row order.
 */
package com.bellarix.combocleaner.utils

import java.io.ByteArrayOutputStream
import java.io.IOException

import org.opencv.core.CvType.CV_8U
import org.opencv.core.Mat

/**
 * Serializes a single-channel Mat to a byte array (rows, cols, then 4 bytes per value)
 * and reads it back.
 */
class MatSerializer {
    /**
     * Read cursor shared by every read4BytesFromBuffer call. It starts at 0 and nothing here
     * resets it, so toMat expects a fresh instance for each buffer.
     */
    var offset = 0

    private fun toByteArray(value: Int): ByteArray {
        val bytes = ByteArray(4)
        // Least significant byte first: 258 becomes [2, 1, 0, 0].
        for (i in 0..3) {
            bytes[i] = (value shr (i * 8)).toByte()
        }
        return bytes
    }

    @Throws(IOException::class)
    fun toByteArray(mat: Mat?): ByteArray? {
        if (mat == null || mat.size().empty()) {
            return null
        }
        val array = Array(mat.rows()) { DoubleArray(mat.cols()) }
        ByteArrayOutputStream().apply {
            write(toByteArray(mat.rows()))
            write(toByteArray(mat.cols()))
        }.let { bos ->
            for (i in 0 until mat.rows()) {
                for (j in 0 until mat.cols()) {
                    // Only the first channel of each cell is kept, and toInt truncates it, so 3.7
                    // is stored as 3.
                    array[i][j] = mat[i, j].first()
                    bos.write(toByteArray(mat[i, j].first().toInt()))
                }
            }
            return bos.toByteArray()
        }
    }

    private fun read4BytesFromBuffer(buffer: ByteArray): Int {
        // The top byte is not masked, so it carries the sign. The lower bytes are masked to undo
        // sign extension: bytes [-1, 0, 0, 0] read as 255, not -1.
        val value = ((buffer[offset + 3].toInt() shl 24) or
                ((buffer[offset + 2].toInt() and 0xff) shl 16) or
                ((buffer[offset + 1].toInt() and 0xff) shl 8) or
                ((buffer[offset].toInt() and 0xff)))
        offset += 4
        return value
    }


    fun toMat(buffer: ByteArray?): Mat? {
        // A null buffer or one shorter than 100 bytes yields null.
        if (buffer == null || buffer.size < 100) {
            return null
        }
        val rows = read4BytesFromBuffer(buffer)
        val cols = read4BytesFromBuffer(buffer)
        // The result is always an 8-bit unsigned single-channel Mat, whatever type was serialized.
        val mat = Mat(rows, cols, CV_8U)
        for (i in 0 until rows) {
            for (j in 0 until cols) {
                mat.put(i, j, read4BytesFromBuffer(buffer).toDouble())
            }
        }
        return mat
    }

}
