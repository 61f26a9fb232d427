/*
 * Bridges libGDX lifecycle callbacks to one active screen at a time, picked by a string key.
 * create sets up the preferences and a SpriteBatch, puts the batch into the shared options map,
 * then opens the splash screen. Every screen gets the same settings and the growing options map.
 */
package com.lanbenix.viditems

import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.g2d.SpriteBatch

class AppMain(
        x_opts: Map<String, Any>? = null
) : ApplicationAdapter() {

    private lateinit var settings: Preferences
    private val APPNAME: String = C.APPNAME
    private var activeScreen: ScreenTemplate? = null
    private lateinit var sharedBatch: SpriteBatch
    /**
     * Options build up across screen switches, and a later map overwrites earlier values under the
     * same key.
     */
    private var opts: Map<String, Any> = x_opts ?: mapOf()

    fun setScreen(screen: String, x_opts: Map<String, Any>?) {
        if (activeScreen is ScreenTemplate) {
            // The old screen is destroyed before it is replaced.
            activeScreen!!.Destroy()
        }
        activeScreen = when (screen) {
            "camera" -> CameraScreen()
            "splash" -> SplashScreen()
            "archive" -> ArchiveScreen()
            "menu" -> MenuScreen()
            else -> MainScreen()
        }
        if (x_opts != null) {
            opts += x_opts
        }
        // Gives the screen this method so it can request the next screen itself.
        activeScreen!!.setScreen = ::setScreen
        // settings is lateinit, so setScreen must not run before create.
        activeScreen!!.Initialize(settings, opts)
    }

    override fun create() {
        Gdx.app.setLogLevel(Application.LOG_DEBUG)

        settings = Gdx.app.getPreferences("App-Settings")
        sharedBatch = SpriteBatch()

        opts += mapOf(
                "sharedBatch" to sharedBatch
        )

        // The batch is already in opts here, so the splash screen receives it.
        setScreen("splash", null)
    }

    override fun render() {
        if (activeScreen is ScreenTemplate) {
            activeScreen!!.Render()
        }
    }

    override fun resize(width: Int, height: Int) {
        if (activeScreen is ScreenTemplate) {
            activeScreen!!.Resize(width, height)
        }
    }

    override fun dispose() {
        if (activeScreen is ScreenTemplate) {
            activeScreen!!.Destroy()
        }
        (opts["cameraProvider"] as? ICameraProvider)?.dispose()
        (opts["archiveProvider"] as? IArchiveProvider)?.dispose()
        sharedBatch.dispose()
    }

}
