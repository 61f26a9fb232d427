// Stand-in for LiteRT's Interpreter and Tensor, on the test and start class path only: LiteRT's
// runtime is native Android code that won't load on this JVM, and the EfficientDet-Lite0 weights
// can't be had here. It ignores the model and computes one detection from its 320×320 RGB input:
// the bounding box of the pixels that clearly differ from the top-left pixel, class 0, scored by
// the share of that box's pixels that differ. A device build uses the real LiteRT.
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.sqrt

interface Tensor {
    fun shape(): IntArray
}

class Interpreter(model: ByteBuffer, options: Options) {

    class Options {
        fun setNumThreads(threads: Int): Options = this
    }

    private val maxDetections = 25

    /** Output 0 holds the boxes, [1, 25, 4]. */
    fun getOutputTensor(index: Int): Tensor = object : Tensor {
        override fun shape() = intArrayOf(1, maxDetections, 4)
    }

    @Suppress("UNCHECKED_CAST")
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        val input = inputs[0] as ByteBuffer
        val side = sqrt(input.capacity() / 3.0).toInt()
        fun channel(x: Int, y: Int, c: Int) = input.get((y * side + x) * 3 + c).toInt() and 0xFF
        fun differs(x: Int, y: Int) = (0..2).any { abs(channel(x, y, it) - channel(0, 0, it)) > 48 }

        var left = side; var top = side; var right = -1; var bottom = -1
        for (y in 0 until side) for (x in 0 until side) if (differs(x, y)) {
            left = minOf(left, x); top = minOf(top, y); right = maxOf(right, x); bottom = maxOf(bottom, y)
        }
        val count = outputs[3] as FloatArray
        if (right < 0) { count[0] = 0f; return }
        var hits = 0
        for (y in top..bottom) for (x in left..right) if (differs(x, y)) hits++
        val s = side.toFloat()
        (outputs[0] as Array<Array<FloatArray>>)[0][0] =
            floatArrayOf(top / s, left / s, (bottom + 1) / s, (right + 1) / s)
        (outputs[1] as Array<FloatArray>)[0][0] = 0f
        (outputs[2] as Array<FloatArray>)[0][0] = hits.toFloat() / ((right - left + 1) * (bottom - top + 1))
        count[0] = 1f
    }

    fun close() {}
}
