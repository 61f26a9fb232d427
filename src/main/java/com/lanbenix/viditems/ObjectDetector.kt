package com.lanbenix.viditems

import android.app.Activity
import android.graphics.Bitmap
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

/**
 * EfficientDet-Lite0 through LiteRT, shared by [AndroidCameraProvider] and
 * [AndroidArchiveProvider].
 *
 * LiteRT detection uses [Interpreter.runForMultipleInputsOutputs] with typed
 * output arrays sized from the model's output tensor shape.
 */
class ObjectDetector(private val activity: Activity) {

    companion object {
        private const val MODEL_FILE = "efficientdet_lite0.tflite"
        private const val LABELS_FILE = "coco_labels.txt"
        // EfficientDet-Lite0 expects 320×320 RGB byte input.
        private const val INPUT_SIZE = 320
        private const val SCORE_THRESHOLD = 0.50f
    }

    private var interpreter: Interpreter? = null
    private val labels = mutableListOf<String>()

    val isLoaded: Boolean get() = interpreter != null

    fun loadModel() {
        try {
            val fd = activity.assets.openFd(MODEL_FILE)
            // The asset is mapped by its offset and length inside the APK, which requires it to be
            // stored uncompressed for openFd to succeed.
            val buf = FileInputStream(fd.fileDescriptor).channel.map(
                FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength
            )
            interpreter = Interpreter(buf, Interpreter.Options().apply { setNumThreads(4) })
            Debug.log("ObjectDetector", "LiteRT model loaded: $MODEL_FILE")
        } catch (e: Exception) {
            Debug.error("ObjectDetector", "Failed to load model '$MODEL_FILE'", e)
        }
        try {
            // Cleared first so that calling start again does not append the labels twice. Blank
            // lines are dropped, so a class index matches the position among non-empty lines.
            labels.clear()
            activity.assets.open(LABELS_FILE).bufferedReader().readLines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }.also { labels.addAll(it) }
            Debug.log("ObjectDetector", "Loaded ${labels.size} labels")
        } catch (e: Exception) {
            Debug.error("ObjectDetector", "Failed to load labels '$LABELS_FILE'", e)
        }
    }

    /**
     * Runs the model on [bmp], which is left as it is, and returns the boxes over the threshold
     * scaled to [scaleW]×[scaleH], the size of the image that [bmp] shows.
     */
    fun detect(bmp: Bitmap, scaleW: Float, scaleH: Float): List<DetectionResult> {
        val interp = interpreter ?: return emptyList()
        val bytes = buildInputBuffer(bmp)

        // Pre-allocate output arrays for EfficientDet-Lite0 SavedModel signature.
        // Fetch the actual number of detections from the model output shape so we
        // never hard-code a count that differs from the compiled model.
        val maxDetections = interp.getOutputTensor(0).shape()[1]
        val outputBoxes   = arrayOf(Array(maxDetections) { FloatArray(4) })
        val outputClasses = arrayOf(FloatArray(maxDetections))
        val outputScores  = arrayOf(FloatArray(maxDetections))
        val outputCount   = FloatArray(1)

        // Output indices map to boxes, classes, scores and count in that order.
        interp.runForMultipleInputsOutputs(
            arrayOf(bytes),
            mapOf(
                0 to outputBoxes,
                1 to outputClasses,
                2 to outputScores,
                3 to outputCount
            )
        )

        // Clamping keeps a count outside 0..maxDetections from indexing past the output
        // arrays.
        val found = outputCount[0].toInt().coerceIn(0, maxDetections)
        val results = ArrayList<DetectionResult>(found)

        for (i in 0 until found) {
            val score = outputScores[0][i]
            if (score < SCORE_THRESHOLD) continue
            val classIdx = outputClasses[0][i].toInt()
            // A class index with no label gives "?", and the index is always appended, e.g.
            // "name [3]".
            val label    = "${if (classIdx in labels.indices) labels[classIdx] else "?"} [$classIdx]"
            // SavedModel output order: [ymin, xmin, ymax, xmax] normalised
            results.add(DetectionResult(
                label,
                score,
                outputBoxes[0][i][1] * scaleW,  // left
                outputBoxes[0][i][0] * scaleH,  // top
                outputBoxes[0][i][3] * scaleW,  // right
                outputBoxes[0][i][2] * scaleH   // bottom
            ))
        }
        return results
    }

    fun close() {
        interpreter?.close()
        interpreter = null
    }

    /**
     * Resizes to INPUT_SIZE×INPUT_SIZE and copies the RGB bytes into a direct ByteBuffer for
     * LiteRT.
     */
    private fun buildInputBuffer(bmp: Bitmap): ByteBuffer {
        // Stretches to a square without keeping aspect ratio, e.g. 480×640 becomes 320×320.
        val scaled = Bitmap.createScaledBitmap(bmp, INPUT_SIZE, INPUT_SIZE, true)

        // 320 × 320 × 3 = 307200 bytes of raw 0..255 RGB values, not normalised floats.
        val inputBytes = INPUT_SIZE * INPUT_SIZE * 3
        val buf = ByteBuffer.allocateDirect(inputBytes).order(ByteOrder.nativeOrder())
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        // createScaledBitmap returns the source itself when it is already the input size.
        if (scaled !== bmp) scaled.recycle()
        for (px in pixels) {
            // getPixels packs ARGB into each int; alpha in the top byte is dropped.
            buf.put(((px shr 16) and 0xFF).toByte())  // R
            buf.put(((px shr  8) and 0xFF).toByte())  // G
            buf.put(( px         and 0xFF).toByte())  // B
        }
        // Rewind so the interpreter reads from position 0 after the puts.
        buf.rewind()
        return buf
    }
}
