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
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Android implementation of [ICameraProvider].
 *
 * Camera capture uses the legacy [android.hardware.Camera] API, whose preview
 * callback delivers NV21 frames; YuvImage converts them to JPEG in one step.
 * Detection runs through [ObjectDetector].
 */
class AndroidCameraProvider(private val activity: Activity) : ICameraProvider {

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

    private val detector = ObjectDetector(activity)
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
        detector.loadModel()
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
        // Closed on the detection thread, after any detection still queued or running there.
        detectionExecutor.execute { detector.close() }
        detectionExecutor.shutdown()
        surfaceTexture?.release()
        surfaceTexture = null
    }

    // ── Camera ────────────────────────────────────────────────────────────────

    private fun startCamera() {
        try {
            // Select the back-facing camera.
            val info = Camera.CameraInfo()
            // Stays 0 if no back camera is found; camera 0's own orientation and facing are then
            // read below.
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
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                Camera.getCameraInfo(cameraId, info)
                cameraOrientation = info.orientation
                cameraFacing      = info.facing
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
            camera?.release()  // a camera opened before the failure is freed for later opens
            camera = null  // must not leave a dead Camera ref in the field
        }
    }

    // ── LiteRT detection ──────────────────────────────────────────────────────

    private fun runDetection(nv21Frame: ByteArray) {
        // Without resetting the flag here, no later frame would ever be sent for detection.
        if (!detector.isLoaded) { processingFrame.set(false); return }
        try {
            val rotation = getPreviewRotation()
            val bmp = buildInputBitmap(nv21Frame, rotation)

            // The model ran on a rotated (upright) image, so the coordinates it
            // returns are in that upright coordinate space.  For 90°/270° rotation
            // the upright image has swapped width/height relative to the coded preview
            // buffer, so we scale to the upright dimensions, not the raw buffer dims.
            val rotatedW = if (rotation == 90 || rotation == 270) previewHeight else previewWidth
            val rotatedH = if (rotation == 90 || rotation == 270) previewWidth  else previewHeight
            val results = detector.detect(bmp, rotatedW.toFloat(), rotatedH.toFloat())
            bmp.recycle()
            detectionResults.set(results)
            // Detection turned off while this frame ran leaves no boxes behind.
            if (!detectionEnabled.get()) detectionResults.set(emptyList())
        } catch (e: Exception) {
            Debug.error("AndroidCameraProvider", "Detection error", e)
        } finally {
            // Runs on success and on failure, so one failed frame does not block later detections.
            processingFrame.set(false)
        }
    }

    /**
     * Converts NV21 → JPEG via YuvImage, decodes to Bitmap and optionally rotates it
     * upright, for [ObjectDetector.detect].
     *
     * [rotationDegrees] is the clock-wise rotation to apply (0/90/180/270).
     * Detection runs on the upright image; bounding-box coordinates are in the
     * rotated coordinate space and must be scaled by the rotated width/height.
     */
    @Suppress("DEPRECATION")
    private fun buildInputBitmap(nv21: ByteArray, rotationDegrees: Int): Bitmap {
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
        return bmp
    }
}
