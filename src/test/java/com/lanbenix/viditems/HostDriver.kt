package com.lanbenix.viditems

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.lanbenix.viditems.stubs.StandInGL
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part of a phone that Robolectric does not do. It grants the permissions, gives the
 * device one back camera, starts AndroidLauncher, runs the app's renderer (its AndroidGraphics)
 * as a phone's GL thread would, with the stand-in GL, hands touches to the app's view and answers
 * the system file picker.
 */
class HostDriver(width: Int = 480, height: Int = 800, grantCamera: Boolean = true) {
    private val controller = Robolectric.buildActivity(AndroidLauncher::class.java)
    val activity: AndroidLauncher get() = controller.get()
    private val gl = StandInGL.create() as GL10
    val graphics: AndroidGraphics get() = activity.graphics as AndroidGraphics
    val app: AppMain get() = activity.applicationListener as AppMain

    init {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        application.grantPermissions(Manifest.permission.INTERNET)
        if (grantCamera) application.grantPermissions(Manifest.permission.CAMERA)
        else application.denyPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        // The first open registers the parameters that every later open of camera 0 shares.
        val probe = Camera.open(0)
        probe.parameters.set("preview-size-values", "320x240,720x480,1280x720")
        probe.parameters.set("focus-mode-values", "auto,continuous-video")
        probe.release()
        controller.setup()
        // Without the camera no view is set, so there is no surface for the GL thread to draw.
        if (grantCamera) {
            graphics.setGL20(gl as com.badlogic.gdx.graphics.GL20)
            graphics.onSurfaceCreated(gl, null)
            graphics.onSurfaceChanged(gl, width, height)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T = ReflectionHelpers.getField<Any>(owner, name) as T

    val screen: ScreenTemplate? get() = field(app, "activeScreen")
    val opts: Map<String, Any> get() = field(app, "opts")
    val cameraProvider get() = opts["cameraProvider"] as AndroidCameraProvider
    val archiveProvider get() = opts["archiveProvider"] as AndroidArchiveProvider

    /** One GL frame, then whatever the main thread has queued. */
    fun frames(count: Int = 1) = repeat(count) {
        graphics.onDrawFrame(gl)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(16)
    }

    /** Draws frames until [done] holds, failing after [seconds]. */
    fun until(seconds: Double = 5.0, done: () -> Boolean) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!done()) {
            check(System.nanoTime() < end) { "not reached within $seconds s" }
            frames()
        }
    }

    /** Waits out the splash. */
    fun toMenu() = apply { until { screen is MenuScreen } }

    fun resize(newWidth: Int, newHeight: Int) {
        graphics.onSurfaceChanged(gl, newWidth, newHeight)
        frames()
    }

    /** A touch at view pixels (x right, y down, as Gdx.input reads them). */
    fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        graphics.view.dispatchTouchEvent(event)
        event.recycle()
        frames()
    }

    fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    /** The camera's preview callback with an NV21 frame of the preview size, made from [rgb]. */
    fun feedCamera(rgb: (x: Int, y: Int) -> Int) {
        val camera: Camera = field(cameraProvider, "camera")
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(nv21(size.width, size.height, rgb))
    }

    val detectionExecutor: ExecutorService get() = field(cameraProvider, "detectionExecutor")

    /** Holds the camera provider's detection thread until the returned latch is counted down. */
    fun holdDetection() = CountDownLatch(1).also { gate -> detectionExecutor.execute { gate.await() } }

    /** Answers the system file picker with [file]. */
    fun answerPicker(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** A PNG file of [w]×[h] pixels coloured by [rgb], as the picker's answer. */
    fun imageFile(name: String, w: Int, h: Int, rgb: (x: Int, y: Int) -> Int): File {
        val pixels = IntArray(w * h) { 0xFF000000.toInt() or rgb(it % w, it / w) }
        val file = File(activity.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** What the device's decoder finds in [file]: its duration and a frame at each given µs. */
    fun registerVideo(file: File, durationMs: Int, frames: Map<Long, Bitmap>) {
        val source = DataSource.toDataSource(activity, Uri.fromFile(file))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        frames.forEach { (timeUs, frame) -> ShadowMediaMetadataRetriever.addFrame(source, timeUs, frame) }
    }

    /** Finishes the activity while the GL thread keeps drawing, as on a phone. */
    fun finish() {
        val drawing = AtomicBoolean(true)
        val glThread = thread { while (drawing.get()) { graphics.onDrawFrame(gl); Thread.sleep(16) } }
        activity.finish()
        controller.pause().stop().destroy()
        drawing.set(false)
        glThread.join()
    }

    companion object {
        fun nv21(w: Int, h: Int, rgb: (x: Int, y: Int) -> Int): ByteArray {
            val out = ByteArray(w * h * 3 / 2)
            for (y in 0 until h) for (x in 0 until w) {
                val c = rgb(x, y)
                val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
                out[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (x % 2 == 0 && y % 2 == 0) {
                    val i = w * h + y / 2 * w + x
                    out[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    out[i + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                }
            }
            return out
        }
    }
}
