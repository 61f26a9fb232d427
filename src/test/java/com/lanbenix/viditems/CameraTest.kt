/*
 * Robolectric tests of the live camera screen. They cover the preview's size, focus, upright
 * rotation and layout, the record button switching detection, where a found box lies and when
 * nothing is found, and the camera's release on leaving. Frames go in through
 * HostDriver.feedCamera as NV21 built from an RGB function over the 720×480 preview.
 */
package com.lanbenix.viditems

import android.hardware.Camera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    private val background = 0x202020
    // In the 720×480 preview; upright (turned 90° clockwise) it lies at x 300..420, y 100..260.
    private val block = { x: Int, y: Int -> if (x in 100 until 260 && y in 60 until 180) 0xF0F0F0 else background }

    private fun liveVideo() = HostDriver().toMenu().also { it.tap(240f, 330f) }
    private fun HostDriver.record() = tap(240f, 687f)
    private val HostDriver.results get() = cameraProvider.getDetectionResults()

    @Test
    fun previewOpensTheBackCameraAndShowsEachFrameRotatedUpright() {
        val host = liveVideo()
        val camera: Camera = host.field(host.cameraProvider, "camera")
        // 720×480 is taken from the sizes HostDriver registers for camera 0, along with
        // continuous-video focus.
        assertEquals(listOf(720, 480), camera.parameters.previewSize.let { listOf(it.width, it.height) })
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.parameters.focusMode)
        assertTrue(shadowOf(camera).isPreviewing)

        host.feedCamera(block)
        host.frames()
        val screen = host.screen as CameraScreen
        val texture: Texture = host.field(screen, "cameraTexture")
        // The texture keeps the preview's landscape size, and rotation 90 matches the orientation
        // registered for the back camera.
        assertEquals(listOf(720, 480), listOf(texture.width, texture.height))
        assertEquals(90, host.field<Int>(screen, "previewRotation"))
        // Turned upright, 480×720 fills the 480×800 screen at 1.11: 533×800, centred.
        val corners = host.field<FloatArray>(host.field(screen, "batch"), "vertices").take(20).chunked(5)
        // The first 20 floats are the four corners of the first sprite, five floats each with x
        // and y first; -27 and 507 are (480 − 533.3) / 2 and that plus 533.3, rounded.
        assertEquals(listOf(-27f, 0f, 507f, 800f), listOf(corners.minOf { it[0] }, corners.minOf { it[1] },
            corners.maxOf { it[0] }, corners.maxOf { it[1] }).map { Math.round(it).toFloat() })
        host.feedCamera { _, _ -> background }
        host.frames()
        // A later frame reuses the same texture rather than making a new one.
        assertSame(texture, host.field(screen, "cameraTexture"))
    }

    @Test
    fun recordButtonTogglesDetectionAndStoppingClearsTheResults() {
        val host = liveVideo()
        host.record()
        assertTrue(host.field<Boolean>(host.screen!!, "isRecording"))
        host.feedCamera(block)
        host.until { host.results.isNotEmpty() }
        host.record()
        assertFalse(host.field<Boolean>(host.screen!!, "isRecording"))
        // Stopping empties the results, and frames fed while stopped add none.
        assertTrue(host.results.isEmpty())
        host.feedCamera(block)
        host.frames(10)
        assertTrue(host.results.isEmpty())

        // A detection still queued when recording stops leaves no boxes behind.
        host.record()
        val gate = host.holdDetection()
        host.feedCamera(block)
        host.record()
        gate.countDown()
        // An empty task submitted behind the held detection returns only after that detection ran,
        // and its boxes were still dropped.
        host.detectionExecutor.submit {}.get()
        assertTrue(host.results.isEmpty())
    }

    @Test
    fun whileRecordingASolidShapeIsFoundWhereItLiesInTheUprightPreview() {
        val host = liveVideo()
        host.record()
        host.feedCamera(block)
        host.until { host.results.isNotEmpty() }
        val found = host.results.single()
        assertEquals("person [0]", found.label)
        // Box edges are checked to the nearest 10 px against where the block lies in the upright
        // preview.
        assertEquals(listOf(300f, 100f, 420f, 260f), listOf(found.left, found.top, found.right, found.bottom).map {
            Math.round(it / 10f) * 10f
        })
        // The last text that the screen drew is the box's label.
        host.frames()
        val drawn = host.field<BitmapFont>(host.screen!!, "font").cache.layouts.first().runs
            .joinToString("") { run -> run.glyphs.joinToString("") { it.id.toChar().toString() } }
        // Spaces are stripped, and the percent is the confidence truncated, e.g. 0.87 gives "87%".
        assertEquals("person[0]${(found.confidence * 100).toInt()}%", drawn.replace(" ", ""))
    }

    @Test
    fun aFrameWithNothingOrOnlyAnOutlineGivesNoResult() {
        val host = liveVideo()
        host.record()
        host.feedCamera(block)
        host.until { host.results.isNotEmpty() }
        host.feedCamera { _, _ -> background }
        // Results follow each frame, so a frame of only background empties them.
        host.until { host.results.isEmpty() }

        host.feedCamera(block)
        host.until { host.results.isNotEmpty() }
        // Its box is as large, but under half of the box differs: a score under 0.50.
        host.feedCamera { x, y -> if (block(x, y) != background && (x < 110 || y < 70)) 0xF0F0F0 else background }
        host.until { host.results.isEmpty() }
    }

    @Test
    fun leavingTheScreenReleasesTheCamera() {
        val host = liveVideo()
        val camera: Camera = host.field(host.cameraProvider, "camera")
        host.app.setScreen("menu", null)
        assertTrue(shadowOf(camera).isReleased)
        // The provider also drops its reference to the camera.
        assertNull(host.field(host.cameraProvider, "camera"))
    }
}
