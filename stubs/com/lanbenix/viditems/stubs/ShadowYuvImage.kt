// Stand-in for the device's YUV-to-JPEG encoder, a Robolectric shadow for the test and start
// only: Robolectric's native graphics has no YuvImage. It turns the NV21 bytes into colours with
// the BT.601 formulas and encodes them through Bitmap.compress, which Robolectric does natively.
package com.lanbenix.viditems.stubs

import android.graphics.Bitmap
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(YuvImage::class)
class ShadowYuvImage {
    companion object {
        @JvmStatic @Implementation
        fun nativeCompressToJpeg(
            yuv: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray, strides: IntArray,
            quality: Int, stream: OutputStream, storage: ByteArray?
        ): Boolean {
            val pixels = IntArray(width * height) { i ->
                val x = i % width; val y = i / width
                val c = (yuv[offsets[0] + y * strides[0] + x].toInt() and 0xFF) - 16
                val vu = offsets[1] + y / 2 * strides[1] + x / 2 * 2
                val v = (yuv[vu].toInt() and 0xFF) - 128
                val u = (yuv[vu + 1].toInt() and 0xFF) - 128
                fun clamp(value: Int) = (value + 128 shr 8).coerceIn(0, 255)
                (0xFF shl 24) or (clamp(298 * c + 409 * v) shl 16) or
                    (clamp(298 * c - 100 * u - 208 * v) shl 8) or clamp(298 * c + 516 * u)
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }
    }
}
