/*
 * Opens a picked image or video and serves its frames as libGDX Pixmaps, detecting objects in each
 * served frame while detection is on. pickFile starts the system picker, and onActivityResult
 * hands the chosen URI to the stored callback. loadFile frees the last file, then tries the URI as
 * a bitmap and otherwise as a video. loadFile, getFrame and release share the provider's lock,
 * while the detection switch and its results are atomics read without that lock.
 */
package com.lanbenix.viditems

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.badlogic.gdx.graphics.Pixmap
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Android implementation of [IArchiveProvider].
 *
 * Files come from the system picker as content URIs. Images decode through BitmapFactory,
 * videos through MediaMetadataRetriever. Detection runs through [ObjectDetector], with boxes in
 * the returned frame's own pixels.
 */
class AndroidArchiveProvider(private val activity: Activity) : IArchiveProvider {

    companion object {
        /**
         * onActivityResult ignores results that carry any other request code.
         */
        private const val PICK_FILE_REQUEST_CODE = 102
    }

    private var pickCallback: ((String) -> Unit)? = null
    /**
     * Held for as long as an image is loaded; getFrame hands back this same bitmap on each call
     * and does not recycle it.
     */
    private var image: Bitmap? = null
    /**
     * Stays open between getFrame calls, so each frame of a video is read from one source.
     */
    private var retriever: MediaMetadataRetriever? = null
    /**
     * The model loads on the first detection, and dispose closes it only if it was created.
     */
    private val detector = lazy { ObjectDetector(activity).apply { loadModel() } }
    private val detectionEnabled = AtomicBoolean(false)
    private val detectionResults = AtomicReference<List<DetectionResult>>(emptyList())

    override var mediaType = IArchiveProvider.MediaType.NONE
        private set
    override var durationSeconds = 0f
        private set

    override fun pickFile(callback: (String) -> Unit) {
        pickCallback = callback
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        // The picker is started on the UI thread, whichever thread pickFile runs on.
        activity.runOnUiThread { activity.startActivityForResult(intent, PICK_FILE_REQUEST_CODE) }
    }

    /** Called by AndroidLauncher with every activity result; only the picker's is used. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK_FILE_REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        pickCallback?.invoke(uri.toString())
    }

    @Synchronized
    override fun loadFile(uri: String): IArchiveProvider.MediaType {
        // Frees the previous file first, so a file that is neither image nor video leaves the type
        // at NONE.
        release()
        val parsed = Uri.parse(uri)
        image = try {
            activity.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Debug.error("AndroidArchiveProvider", "Cannot read $uri", e)
            null
        }
        if (image != null) {
            mediaType = IArchiveProvider.MediaType.IMAGE
            return mediaType
        }
        try {
            val r = MediaMetadataRetriever()
            // Stored before setDataSource, so a retriever whose source fails is still released by
            // the next release.
            retriever = r
            r.setDataSource(activity, parsed)
            // The duration is read as milliseconds, e.g. "1000" gives 1.0 s; without a numeric
            // duration the type stays NONE.
            val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toFloatOrNull()
            if (ms != null) {
                durationSeconds = ms / 1000f
                mediaType = IArchiveProvider.MediaType.VIDEO
            }
        } catch (e: Exception) {
            Debug.error("AndroidArchiveProvider", "Not a readable video: $uri", e)
        }
        return mediaType
    }

    @Synchronized
    override fun getFrame(timeSeconds: Float): Pixmap? {
        val bmp = when (mediaType) {
            IArchiveProvider.MediaType.IMAGE -> image
            // getFrameAtTime takes microseconds.
            IArchiveProvider.MediaType.VIDEO -> retriever?.getFrameAtTime(
                (timeSeconds * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            // NONE, or a video time at which the decoder gives no frame, makes getFrame return
            // null.
            IArchiveProvider.MediaType.NONE -> null
        } ?: return null
        // Detection runs while the provider's lock is held, so a slow model also delays loadFile.
        if (detectionEnabled.get()) {
            detectionResults.set(detector.value.detect(bmp, bmp.width.toFloat(), bmp.height.toFloat()))
            // Detection turned off while this frame ran leaves no boxes behind.
            if (!detectionEnabled.get()) detectionResults.set(emptyList())
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // Video frames are new bitmaps and are recycled once encoded; the held image is kept for
        // later calls.
        if (bmp !== image) bmp.recycle()
        val png = out.toByteArray()
        return Pixmap(png, 0, png.size)
    }

    override fun setDetectionEnabled(enabled: Boolean) {
        detectionEnabled.set(enabled)
        // Clearing here empties the results at once, even while a frame is still being detected.
        if (!enabled) detectionResults.set(emptyList())
    }

    override fun getDetectionResults(): List<DetectionResult> = detectionResults.get()

    override fun dispose() {
        release()
        if (detector.isInitialized()) detector.value.close()
    }

    /** Frees what the last file held. */
    @Synchronized
    private fun release() {
        retriever?.release()
        retriever = null
        image?.recycle()
        image = null
        mediaType = IArchiveProvider.MediaType.NONE
        durationSeconds = 0f
    }
}
