/*
 * Shows a logo centred on black and, two seconds after Initialize, asks setScreen to switch to the
 * "menu" key. Initialize creates the batch, the texture and the timer task; Destroy cancels the
 * task before freeing the texture and the batch.
 */
package com.lanbenix.viditems

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Timer

// ==============================================
// Splash screen with app logo only
// ==============================================
class SplashScreen : ScreenTemplate() {

    private lateinit var batch: SpriteBatch
    private lateinit var logoTexture: Texture
    private var splashTimer: Timer.Task? = null

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        batch = SpriteBatch()
        logoTexture = Texture(Gdx.files.internal("images/logo2.png"))

        // Auto-advance to menu screen after 2 seconds
        splashTimer = Timer.schedule(object : Timer.Task() {
            override fun run() {
                setScreen?.invoke("menu", null)
            }
        }, 2f)  // 2 seconds delay
    }

    override fun Render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)  // black background
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        batch.begin()
        val w = Gdx.graphics.width.toFloat()
        val h = Gdx.graphics.height.toFloat()

        // Center the logo
        val logoAspect = logoTexture.width.toFloat() / logoTexture.height.toFloat()
        // The logo takes a quarter of the width unless that makes it taller than a quarter of the
        // height; e.g. a 1:2 logo on 1920×1080 starts at 480×960, then clamps to 135×270.
        var logoW = w * 0.25f
        var logoH = logoW / logoAspect
        if (logoH > h * 0.25f) {
            logoH = h * 0.25f
            logoW = logoH * logoAspect
        }

        val logoX = (w - logoW) / 2f
        val logoY = (h - logoH) / 2f
        batch.draw(logoTexture, logoX, logoY, logoW, logoH)

        batch.end()
    }

    override fun Resize(width: Int, height: Int) {}

    override fun Destroy() {
        // Cancelling first stops a pending task from invoking setScreen after this screen is gone.
        splashTimer?.cancel()
        logoTexture.dispose()
        batch.dispose()
    }
}
