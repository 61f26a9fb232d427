/*
 * Robolectric tests that drive the whole app through HostDriver on a 480×800 view. They cover the
 * splash timing, the menu's hit areas before and after a resize, and switching screens by key with
 * merged options. They also cover the order in which screens are torn down and started, the
 * cleanup at shutdown, and Debug's tag prefix and switch. Taps are view pixels with y down, and
 * private state is read by reflection.
 */
package com.lanbenix.viditems

import android.hardware.Camera
import android.net.Uri
import android.util.Log
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppMainTest {

    /**
     * Counts a SpriteBatch as disposed when its mesh's vertex buffer handle reads 0.
     */
    private fun HostDriver.disposed(batch: SpriteBatch) =
        field<Int>(field(field(batch, "mesh"), "vertices"), "bufferHandle") == 0

    @Test
    fun splashShowsTheLogoThenTheMenuAfterTwoSeconds() {
        val host = HostDriver()
        val started = System.nanoTime()
        val logo: Texture = host.field(host.screen as SplashScreen, "logoTexture")
        assertEquals(128, logo.width)
        host.toMenu()
        // The test asserts only that more than 1.8 s have passed since the driver was built.
        assertTrue(System.nanoTime() - started > 1_800_000_000L)
    }

    @Test
    fun menuButtonsOpenTheirScreensAndOtherTapsDoNothing() {
        val host = HostDriver().toMenu()
        // y 100 hits no button, so the menu stays.
        host.tap(240f, 100f)
        assertTrue(host.screen is MenuScreen)
        host.tap(240f, 330f)
        assertTrue(host.screen is CameraScreen)

        val other = HostDriver().toMenu()
        // Uses a second driver, since the first has left the menu; y 470 is the archive button.
        other.tap(240f, 470f)
        assertTrue(other.screen is ArchiveScreen)
    }

    @Test
    fun menuButtonsFollowAResize() {
        val host = HostDriver().toMenu()
        host.resize(800, 480)
        // In an 800×480 view the archive button is found at (400, 280), so the buttons are laid
        // out from the new size.
        host.tap(400f, 280f)
        assertTrue(host.screen is ArchiveScreen)
    }

    @Test
    fun unknownKeyShowsMainScreenAndOptionsAccumulate() {
        val host = HostDriver().toMenu()
        val batch = host.opts["sharedBatch"]
        host.app.setScreen("nowhere", mapOf("a" to 1, "b" to 1))
        assertTrue(host.screen is MainScreen)
        // Options merge across calls: a is replaced by 2, b keeps 1, and the shared batch stays
        // the same object.
        host.app.setScreen("menu", mapOf("a" to 2))
        assertEquals(listOf(2, 1), listOf(host.opts["a"], host.opts["b"]))
        assertSame(batch, host.opts["sharedBatch"])
        assertTrue(host.screen is MenuScreen)
    }

    @Test
    fun theOldScreenIsDestroyedBeforeTheNewOneStarts() {
        val host = HostDriver().toMenu()
        host.app.setScreen("camera", null)
        val first: Camera = host.field(host.cameraProvider, "camera")
        host.app.setScreen("camera", null)
        val second: Camera? = host.field(host.cameraProvider, "camera")
        // The first Camera ends up released while a different one is previewing.
        assertTrue(shadowOf(first).isReleased)
        assertNotSame(first, second)
        assertTrue(shadowOf(second).isPreviewing)
    }

    @Test
    fun shutdownDestroysTheScreenAndDisposesProvidersAndSharedBatch() {
        val host = HostDriver().toMenu()
        host.tap(240f, 330f)
        val screenBatch: SpriteBatch = host.field(host.screen!!, "batch")
        val sharedBatch = host.opts["sharedBatch"] as SpriteBatch
        // An 8×8 black image gives the archive provider a file to free at shutdown.
        host.archiveProvider.loadFile(Uri.fromFile(host.imageFile("a.png", 8, 8) { _, _ -> 0 }).toString())
        // A detection still queued at shutdown runs on the model before the model is closed.
        host.tap(240f, 687f)
        // With the executor held, the fed frame's detection waits behind the gate until after
        // finish.
        val gate = host.holdDetection()
        host.feedCamera { x, y -> if (x in 100 until 260 && y in 60 until 180) 0xF0F0F0 else 0x202020 }
        host.finish()
        gate.countDown()
        // Terminating within 5 s shows that shutdown stopped the executor, and the non-empty
        // results show that the queued detection still ran.
        assertTrue(host.detectionExecutor.awaitTermination(5, TimeUnit.SECONDS))
        assertTrue(host.cameraProvider.getDetectionResults().isNotEmpty())
        assertFalse(host.field<ObjectDetector>(host.cameraProvider, "detector").isLoaded)
        assertTrue(host.disposed(screenBatch))
        assertEquals(IArchiveProvider.MediaType.NONE, host.archiveProvider.mediaType)
        assertTrue(host.disposed(sharedBatch))
    }

    @Test
    fun debugPrefixesEachTagAndIsSilencedWhenDisabled() {
        HostDriver()
        ShadowLog.clear()
        Debug.log("Tag", "shown")
        Debug.error("Tag", "failed")
        Debug.enabled = false
        try {
            Debug.log("Tag", "hidden")
            Debug.error("Tag", "hidden", RuntimeException())
        } finally {
            Debug.enabled = true
        }
        // Tags are logged with a "=-=" prefix, and only the two lines from before disabling
        // appear.
        val logs = ShadowLog.getLogsForTag("=-=Tag").map { it.type to it.msg }
        assertEquals(listOf(Log.INFO to "shown", Log.ERROR to "failed"), logs)
    }
}
