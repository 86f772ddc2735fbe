package com.torsalix.publicfamily.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.quanelia.klib.extension.kApplication
import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    private const val MAX_SIDE = 1280

    /**
     * Scaled-down JPEG copies (80%) of the pictures, in the cache dir, in the same order. A file
     * that cannot be decoded is passed on as it is.
     */
    fun compressImages(paths: List<String>): List<String> = paths.map { compress(it) }

    private fun compress(path: String): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return path
        val out = File.createTempFile("upload", ".jpg", kApplication.cacheDir)
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return out.path
    }
}
