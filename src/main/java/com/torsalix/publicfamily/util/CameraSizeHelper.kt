package com.torsalix.publicfamily.util

import android.hardware.Camera

/**
 * Picks camera preview and picture sizes. Sizes are landscape (width > height), so a size's
 * width / height is compared with the screen's height / width.
 */
class CameraSizeHelper private constructor() {

    /** The size at least minWidth wide whose ratio is closest to ratio; otherwise the largest. */
    fun getBestPreviewSize(sizes: List<Camera.Size>?, minWidth: Int, ratio: Float): Camera.Size = best(sizes!!, minWidth, ratio)

    fun getBestPictureSize(sizes: List<Camera.Size>?, minWidth: Int, ratio: Float): Camera.Size = best(sizes!!, minWidth, ratio)

    fun matchesRatio(size: Camera.Size, ratio: Float): Boolean = Math.abs(size.width.toFloat() / size.height - ratio) <= 0.03f

    private fun best(sizes: List<Camera.Size>, minWidth: Int, ratio: Float): Camera.Size =
            sizes.filter { it.width >= minWidth }.minByOrNull { Math.abs(it.width.toFloat() / it.height - ratio) }
                    ?: sizes.maxByOrNull { it.width * it.height }!!

    companion object {
        private val instance = CameraSizeHelper()

        fun getInstance() = instance
    }
}
