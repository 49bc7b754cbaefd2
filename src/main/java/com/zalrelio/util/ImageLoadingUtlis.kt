/*
 * Works out a BitmapFactory sample size from the bounds already read into options.
 */
package com.zalrelio.util

import android.content.Context
import android.graphics.BitmapFactory

class ImageLoadingUtlis(private val context: Context) {

    /**
     * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Example: for 4000x3000 with 500x500 wanted, the halves are 2000x1500; the size goes
            // 1 to 2 to 4, then 1500/4 = 375 < 500 stops it, so 4 gives 1000x750.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
