/*
 * Fills every frame with opaque black and keeps no state, so initialization, resizing and teardown
 * have nothing to do.
 */
package com.lanbenix.viditems

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20

/**
 * Minimal main screen that only clears to black.
 */
class MainScreen : ScreenTemplate() {

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) { }

    override fun Render() {
        // Alpha 1 keeps the cleared buffer fully opaque.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
    }

    override fun Resize(width: Int, height: Int) { }

    override fun Destroy() { }
}
