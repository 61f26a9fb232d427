/*
 * Robolectric tests of the archive screen through HostDriver. They cover the picker request and
 * its answers, image and video loading off the GL thread, playback to the end, scrubbing,
 * unreadable frames and files, the stored detect toggle and the back button. Private screen fields
 * are read by reflection. In the 480×800 view, y 760 holds back at x 60, pick at 240 and detect at
 * 420; play sits at (132, 762), and y 692 is the scrubber.
 */
package com.lanbenix.viditems

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {

    private fun archive() = HostDriver().toMenu().also { it.tap(240f, 470f) }
    private val HostDriver.archive get() = screen as ArchiveScreen
    private val HostDriver.texture get() = field<Texture?>(archive, "frameTexture")
    private val HostDriver.status get() = field<String>(archive, "statusMessage")
    private val HostDriver.position get() = field<Float>(archive, "playPosition")
    private val HostDriver.playing get() = field<Boolean>(archive, "isPlaying")

    private fun HostDriver.pick(file: File) {
        tap(240f, 760f)
        answerPicker(file)
    }

    /** A 1 s clip with a 64×48 frame at 0 and a 32×24 frame from 0.5 s, told apart by size. */
    private fun HostDriver.video(): File {
        // The file's content is not video; what the decoder finds in it comes from registerVideo.
        val file = File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        registerVideo(file, 1000, mapOf(0L to frame(64, 48), 500_000L to frame(32, 24)))
        pick(file)
        // Waits for the 64-wide frame at 0 s, so the video is loaded before the test goes on.
        until { texture?.width == 64 }
        return file
    }

    private fun frame(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    @Test
    fun aPickedImageLoadsOnItsOwnThreadAndShowsAtItsSize() {
        val host = archive()
        val image = host.imageFile("photo.png", 200, 100) { x, _ -> x }
        host.tap(240f, 760f)
        val picker = shadowOf(host.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(listOf("image/*", "video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // Holding the provider's lock blocks loadFile on its own thread, yet frames still draw and
        // show "Loading...", so loading runs off the GL thread.
        synchronized(host.archiveProvider) {
            host.answerPicker(image)
            host.frames()
            assertEquals("Loading...", host.status)
        }
        host.until { host.texture != null }
        assertEquals(listOf(200, 100), listOf(host.texture!!.width, host.texture!!.height))
        assertEquals("", host.status)
    }

    @Test
    fun pickerAnswersOtherThanAChosenFileAreIgnored() {
        val host = archive()
        var chosen: String? = null
        host.archiveProvider.pickFile { chosen = it }
        val uri = Intent().setData(Uri.parse("content://media/1"))
        // A cancel, another request code and an OK without data each leave the callback uncalled;
        // only the fourth answer reaches it.
        host.archiveProvider.onActivityResult(102, Activity.RESULT_CANCELED, uri)
        host.archiveProvider.onActivityResult(7, Activity.RESULT_OK, uri)
        host.archiveProvider.onActivityResult(102, Activity.RESULT_OK, null)
        assertEquals(null, chosen)
        host.archiveProvider.onActivityResult(102, Activity.RESULT_OK, uri)
        assertEquals("content://media/1", chosen)
    }

    @Test
    fun aVideoPlaysToItsEndShowingLaterFramesAndPlayAtTheEndRestarts() {
        val host = archive()
        host.video()
        assertEquals(1f, host.field<Float>(host.archive, "duration"))
        host.tap(132f, 762f)
        assertTrue(host.playing)
        // A 32-wide frame shows that playback got past 0.5 s.
        host.until { host.texture?.width == 32 }
        host.until { !host.playing }
        assertEquals(1f, host.position)
        // Play at the end restarts near 0; a third tap pauses, and five frames leave the position
        // unchanged.
        host.tap(132f, 762f)
        assertTrue(host.playing)
        assertTrue(host.position < 0.5f)
        host.tap(132f, 762f)
        assertFalse(host.playing)
        val held = host.position
        host.frames(5)
        assertEquals(held, host.position)
    }

    @Test
    fun framesTheDecoderCannotReadAreSkippedAndPlaybackGoesOn() {
        val host = archive()
        val file = File(host.activity.cacheDir, "damaged.mp4").apply { writeBytes(ByteArray(16)) }
        // Reading the frame at 0 fails, as the decoder does on a damaged stretch.
        host.registerVideo(file, 1000, mapOf(0L to frame(64, 48).apply { recycle() }, 500_000L to frame(32, 24)))
        host.pick(file)
        // The status still clears, and playing goes on to the frame from 0.5 s.
        host.until { host.status == "" }
        host.tap(132f, 762f)
        host.until { host.texture?.width == 32 }
    }

    @Test
    fun theScrubberSeeksToTheTappedOrDraggedFraction() {
        val host = archive()
        host.video()
        // The track runs from x 14.4 over 451.2 px, so 0.75 of it is x 352.8, a position of 0.75 s
        // in the 1 s clip.
        host.tap(14.4f + 451.2f * 0.75f, 692f)
        assertEquals(0.75f, host.position, 0.01f)
        host.until { host.texture?.width == 32 }
        host.touch(MotionEvent.ACTION_DOWN, 14.4f + 451.2f * 0.9f, 692f)
        // The drag from 0.9 to 0.25 seeks to 0.25 even with y moved off the bar to 600, and the
        // 64-wide frame from before 0.5 s returns.
        host.touch(MotionEvent.ACTION_MOVE, 14.4f + 451.2f * 0.25f, 600f)
        assertEquals(0.25f, host.position, 0.01f)
        host.until { host.texture?.width == 64 }
    }

    @Test
    fun aFileThatIsNeitherImageNorVideoIsReportedUnsupported() {
        val host = archive()
        // A text file decodes neither as an image nor as a video with a duration, so the status
        // reports it and no texture is made.
        host.pick(File(host.activity.cacheDir, "notes.txt").apply { writeText("not media") })
        host.until { host.status == "Unsupported or unreadable file" }
        assertEquals(null, host.texture)
    }

    @Test
    fun detectToggleIsKeptInSettingsAndFindsTheShapeInTheFramesPixels() {
        val host = archive()
        host.tap(420f, 760f)
        // The toggle is stored as detectOn in the App-Settings preferences.
        assertTrue(Gdx.app.getPreferences("App-Settings").getBoolean("detectOn"))
        host.pick(host.imageFile("shape.png", 200, 100) { x, y -> if (x in 40 until 120 && y in 20 until 60) 0xFFFFFF else 0 })
        host.until { host.archiveProvider.getDetectionResults().isNotEmpty() }
        val found = host.archiveProvider.getDetectionResults().single()
        // The white block at x 40..120, y 20..60 of the 200×100 image is matched with each edge
        // rounded to the nearest 2 px.
        assertEquals(listOf(40f, 20f, 120f, 60f), listOf(found.left, found.top, found.right, found.bottom).map {
            Math.round(it / 2f) * 2f
        })

        host.tap(60f, 760f)
        host.tap(240f, 470f)
        // Back and reopened, the screen takes detection as on from the stored setting; turning it
        // off stores false and empties the results.
        assertTrue(host.field<Boolean>(host.archive, "detectionOn"))
        host.tap(420f, 760f)
        assertFalse(Gdx.app.getPreferences("App-Settings").getBoolean("detectOn"))
        assertTrue(host.archiveProvider.getDetectionResults().isEmpty())
    }

    @Test
    fun backReturnsToTheMenu() {
        val host = archive()
        host.tap(60f, 760f)
        assertTrue(host.screen is MenuScreen)
    }
}
