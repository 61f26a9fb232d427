package com.lanbenix.viditems

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.view.Surface
import com.badlogic.gdx.graphics.Pixmap
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.tensorflow.lite.Interpreter

/**
 * Android implementation of [ICameraProvider].
 *
 * Camera capture uses the legacy [android.hardware.Camera] API, whose preview
 * callback delivers NV21 frames; YuvImage converts them to JPEG in one step.
 *
 * LiteRT detection uses [Interpreter.runForMultipleInputsOutputs] with typed
 * output arrays sized from the model's output tensor shape.
 */
class AndroidCameraProvider(private val activity: Activity) : ICameraProvider {

    companion object {
        private const val MODEL_FILE = "efficientdet_lite0.tflite"
        private const val LABELS_FILE = "coco_labels.txt"
        // EfficientDet-Lite0 expects 320×320 RGB byte input.
        private const val INPUT_SIZE = 320
        private const val SCORE_THRESHOLD = 0.50f
    }

    private var camera: Camera? = null
    /**
     * Holds only the newest preview frame: each callback overwrites it, so frames not yet taken by
     * getLatestFrame are dropped rather than queued.
     */
    private val pendingFrame = AtomicReference<ByteArray?>(null)
    private var previewWidth = 640
    private var previewHeight = 480
    private var cameraOrientation = 90   // raw CameraInfo.orientation (sensor mount angle)
    private var cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK
    private var surfaceTexture: SurfaceTexture? = null

    private var interpreter: Interpreter? = null
    private val labels = mutableListOf<String>()
    private val detectionExecutor = Executors.newSingleThreadExecutor()
    private val detectionResults = AtomicReference<List<DetectionResult>>(emptyList())
    private val detectionEnabled = AtomicBoolean(false)
    /**
     * True while a detection is queued or running, so at most one frame is ever handed to the
     * executor; runDetection clears it on every exit path.
     */
    private val processingFrame  = AtomicBoolean(false)

    // ── ICameraProvider ───────────────────────────────────────────────────────

    /**
     * Returns the total clockwise rotation to apply to the raw coded preview bytes
     * so that the image appears upright on screen.
     *
     * Back-camera:  (cameraOrientation - displayRotation + 360) % 360
     * Front-camera: (360 - (cameraOrientation + displayRotation) % 360) % 360
     */
    override fun getPreviewRotation(): Int {
        @Suppress("DEPRECATION")
        val displayRotation = activity.windowManager.defaultDisplay.rotation
        val displayDeg = when (displayRotation) {
            Surface.ROTATION_90  -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else                 -> 0
        }
        // With a back sensor at 90 and the display at ROTATION_90, (90 - 90 + 360) % 360 = 0. With
        // a front sensor at 270 and the display at 0, (360 - 270) % 360 = 90, which compensates
        // for the mirrored front sensor.
        return if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            (360 - (cameraOrientation + displayDeg) % 360) % 360
        else
            (cameraOrientation - displayDeg + 360) % 360
    }

    override fun setDetectionEnabled(enabled: Boolean) {
        detectionEnabled.set(enabled)
        // Clearing here stops the last boxes from still being returned once detection is off.
        if (!enabled) detectionResults.set(emptyList())
    }

    override fun getDetectionResults(): List<DetectionResult> = detectionResults.get()

    override fun start() {
        // Frames can arrive before the model is loaded; runDetection then returns at once and
        // clears processingFrame.
        startCamera()
        loadModel()
    }

    override fun stop() {
        try {
            // Preview is stopped and the callback removed before release, because the Camera
            // object cannot be used after release(). The field is nulled even if one of these
            // calls throws.
            camera?.stopPreview()
            camera?.setPreviewCallback(null)
            camera?.release()
        } catch (e: Exception) {
            Debug.error("AndroidCameraProvider", "Error stopping camera", e)
        }
        camera = null
    }

    /**
     * Obtains the latest frame as a libGDX Pixmap.
     * Takes the raw NV21 ByteArray from the atomic slot, converts it to JPEG via
     * YuvImage, and wraps it in a libGDX Pixmap.
     */
    override fun getLatestFrame(): Pixmap? {
        // Taking the frame empties the slot, so a call with no new frame since the last one
        // returns null instead of converting the same frame twice.
        val nv21 = pendingFrame.getAndSet(null) ?: return null
        return try {
            val yuv  = YuvImage(nv21, ImageFormat.NV21, previewWidth, previewHeight, null)
            val out  = ByteArrayOutputStream()
            // Quality 75 is for display only; the detector input is encoded separately at 85.
            yuv.compressToJpeg(Rect(0, 0, previewWidth, previewHeight), 75, out)
            val jpg  = out.toByteArray()
            Pixmap(jpg, 0, jpg.size)
        } catch (e: Exception) {
            Debug.error("AndroidCameraProvider", "Frame conversion failed", e)
            null
        }
    }

    override fun dispose() {
        stop()
        interpreter?.close()
        interpreter = null
        detectionExecutor.shutdown()
        surfaceTexture?.release()
        surfaceTexture = null
    }

    // ── Camera ────────────────────────────────────────────────────────────────

    private fun startCamera() {
        try {
            // Select the back-facing camera.
            val info = Camera.CameraInfo()
            // Stays 0 if no back camera is found; cameraOrientation and cameraFacing then keep
            // their previous values.
            var cameraId = 0
            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId          = i
                    cameraOrientation = info.orientation   // sensor mount angle (90 typical)
                    cameraFacing      = info.facing        // CAMERA_FACING_BACK
                    break
                }
            }

            val cam = Camera.open(cameraId)
            camera  = cam

            val params    = cam.parameters
            val supported = params.supportedPreviewSizes
            // Pick the supported size closest to 640×480.
            val sz = supported.minByOrNull { s ->
                Math.abs(s.width - 640) + Math.abs(s.height - 480)
            }
            // Null only for an empty list; the 640×480 defaults are then kept and not pushed to
            // the camera.
            if (sz != null) {
                previewWidth  = sz.width
                previewHeight = sz.height
                params.setPreviewSize(previewWidth, previewHeight)
            }
            val focusModes = params.supportedFocusModes
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            // getParameters returns a copy, so the changes take effect only when written back
            // here.
            cam.parameters = params

            // Provide a detached SurfaceTexture as the preview sink.
            val st = SurfaceTexture(10 /* arbitrary GL_TEXTURE */)
            surfaceTexture = st
            cam.setPreviewTexture(st)

            // Keep the latest frame and hand a copy to the detector when it is idle.
            cam.setPreviewCallback { data, _ ->
                pendingFrame.set(data)
                // Every frame is still stored for display, but one arriving while a detection is
                // in flight is not sent to the detector. The copy keeps the detector's input
                // separate from the array handed to getLatestFrame.
                if (detectionEnabled.get() && processingFrame.compareAndSet(false, true)) {
                    val copy = data!!.copyOf()
                    detectionExecutor.execute { runDetection(copy) }
                }
            }
            cam.startPreview()

            Debug.log("AndroidCameraProvider",
                "Camera started: ${previewWidth}x${previewHeight} sensorOrientation=$cameraOrientation")
        } catch (e: Exception) {
            Debug.error("AndroidCameraProvider", "Failed to open camera", e)
            camera = null  // must not leave a dead Camera ref in the field
        }
    }

    // ── LiteRT detection ──────────────────────────────────────────────────────

    private fun loadModel() {
        try {
            val fd = activity.assets.openFd(MODEL_FILE)
            // The asset is mapped by its offset and length inside the APK, which requires it to be
            // stored uncompressed for openFd to succeed.
            val buf = FileInputStream(fd.fileDescriptor).channel.map(
                FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength
            )
            interpreter = Interpreter(buf, Interpreter.Options().apply { setNumThreads(4) })
            Debug.log("AndroidCameraProvider", "LiteRT model loaded: $MODEL_FILE")
        } catch (e: Exception) {
            Debug.error("AndroidCameraProvider", "Failed to load model '$MODEL_FILE'", e)
        }
        try {
            // Cleared first so that calling start again does not append the labels twice. Blank
            // lines are dropped, so a class index matches the position among non-empty lines.
            labels.clear()
            activity.assets.open(LABELS_FILE).bufferedReader().readLines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }.also { labels.addAll(it) }
            Debug.log("AndroidCameraProvider", "Loaded ${labels.size} labels")
        } catch (e: Exception) {
            Debug.error("AndroidCameraProvider", "Failed to load labels '$LABELS_FILE'", e)
        }
    }

    private fun runDetection(nv21Frame: ByteArray) {
        val interp = interpreter
        // Without resetting the flag here, no later frame would ever be sent for detection.
        if (interp == null) { processingFrame.set(false); return }
        try {
            val rotation = getPreviewRotation()
            val bytes = buildInputBuffer(nv21Frame, rotation)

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

            // The model ran on a rotated (upright) image, so the coordinates it
            // returns are in that upright coordinate space.  For 90°/270° rotation
            // the upright image has swapped width/height relative to the coded preview
            // buffer, so we scale to the upright dimensions, not the raw buffer dims.
            val rotatedW = if (rotation == 90 || rotation == 270) previewHeight else previewWidth
            val rotatedH = if (rotation == 90 || rotation == 270) previewWidth  else previewHeight
            val scaleW   = rotatedW.toFloat()
            val scaleH   = rotatedH.toFloat()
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
            detectionResults.set(results)
        } catch (e: Exception) {
            Debug.error("AndroidCameraProvider", "Detection error", e)
        } finally {
            // Runs on success and on failure, so one failed frame does not block later detections.
            processingFrame.set(false)
        }
    }

    /**
     * Converts NV21 → JPEG via YuvImage, decodes to Bitmap, optionally rotates it
     * upright, resizes to INPUT_SIZE×INPUT_SIZE, and copies the RGB bytes into a
     * direct ByteBuffer for LiteRT.
     *
     * [rotationDegrees] is the clock-wise rotation to apply (0/90/180/270).
     * Detection runs on the upright image; bounding-box coordinates are in the
     * rotated coordinate space and must be scaled by the rotated width/height.
     */
    @Suppress("DEPRECATION")
    private fun buildInputBuffer(nv21: ByteArray, rotationDegrees: Int): ByteBuffer {
        val yuv  = YuvImage(nv21, ImageFormat.NV21, previewWidth, previewHeight, null)
        val out  = ByteArrayOutputStream()
        yuv.compressToJpeg(Rect(0, 0, previewWidth, previewHeight), 85, out)
        val jpg  = out.toByteArray()
        // A failed decode leaves bmp null; the next access throws and runDetection's catch logs
        // the error.
        var bmp  = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)

        // Rotate upright if anything is to be rotated.
        if (rotationDegrees != 0) {
            val m       = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // createBitmap may return the source itself, e.g. for an identity matrix, so it is
            // recycled only when a new bitmap was made.
            if (rotated !== bmp) bmp.recycle()
            bmp = rotated
        }

        // Stretches to a square without keeping aspect ratio, e.g. 480×640 becomes 320×320.
        val scaled = Bitmap.createScaledBitmap(bmp, INPUT_SIZE, INPUT_SIZE, true)
        if (scaled !== bmp) bmp.recycle()

        // 320 × 320 × 3 = 307200 bytes of raw 0..255 RGB values, not normalised floats.
        val inputBytes = INPUT_SIZE * INPUT_SIZE * 3
        val buf = ByteBuffer.allocateDirect(inputBytes).order(ByteOrder.nativeOrder())
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        scaled.recycle()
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
