/*
 * Draws a two-button menu and turns a tap on a button into a setScreen call with key "camera" or
 * "archive". Initialize sets up the camera, batch, font and a 1×1 white texture, then computes the
 * button rectangles. Resize rebuilds the camera and the rectangles for the new size. One pair of
 * rectangles drives both hit testing and drawing, so what is drawn is what can be tapped.
 */
package com.lanbenix.viditems

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * Main menu with two buttons: "Live Video" and "Archive".
 * Uses only libGDX Pixmap/Texture – no external font/UI dependencies.
 */
class MenuScreen : ScreenTemplate() {

    private lateinit var batch: SpriteBatch
    private lateinit var camera: OrthographicCamera
    private lateinit var font: BitmapFont
    private lateinit var layout: GlyphLayout
    private lateinit var whiteTex: Texture

    // Button rects [x, y, w, h] in screen (Y-up) coords
    private var liveRect    = FloatArray(4)
    private var archiveRect = FloatArray(4)

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        camera = OrthographicCamera(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
        // Centring the camera on half the screen size makes world units equal pixels, with (0,0)
        // at the bottom-left, which matches the Y-up touch coordinates computed in Render.
        camera.position.set(Gdx.graphics.width / 2f, Gdx.graphics.height / 2f, 0f)
        camera.update()

        // A batch passed as opts["sharedBatch"] is reused; a missing key or a value of another
        // type falls back to a new SpriteBatch.
        batch = opts?.get("sharedBatch") as? SpriteBatch ?: SpriteBatch()
        batch.projectionMatrix = camera.combined

        font   = BitmapFont()
        layout = GlyphLayout()

        // 1×1 white texture used to draw filled rectangles
        val px = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        px.setColor(Color.WHITE); px.fill()
        whiteTex = Texture(px); px.dispose()

        buildLayout(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
    }

    private fun buildLayout(sw: Float, sh: Float) {
        val btnW = sw * 0.62f
        val btnH = sh * 0.13f
        val gap  = sh * 0.05f
        val btnX = (sw - btnW) / 2f
        // y is bottom-left in libGDX, Y-up
        val liveY    = sh / 2f + gap / 2f          // upper button
        val archiveY = liveY - btnH - gap           // lower button
        liveRect    = floatArrayOf(btnX, liveY,    btnW, btnH)
        archiveRect = floatArrayOf(btnX, archiveY, btnW, btnH)
    }

    override fun Render() {
        val sw = Gdx.graphics.width.toFloat()
        val sh = Gdx.graphics.height.toFloat()
        Gdx.gl.glClearColor(0.08f, 0.08f, 0.13f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        // Touch input
        if (Gdx.input.justTouched()) {
            val tx = Gdx.input.x.toFloat()
            // Touch y is measured from the top; with sh 800, a touch at y 300 becomes 500, which
            // is inside the live button.
            val ty = sh - Gdx.input.y.toFloat()   // flip: screen→camera
            // The rectangles do not overlap, so at most one branch fires per tap.
            when {
                hitTest(tx, ty, liveRect)    -> setScreen?.invoke("camera", null)
                hitTest(tx, ty, archiveRect) -> setScreen?.invoke("archive", null)
            }
        }

        // Text is scaled relative to a 480-pixel-wide reference, e.g. a screen 1080 wide gives
        // 2.25.
        val scale = sw / 480f

        batch.begin()

        // Buttons
        batch.setColor(0.18f, 0.52f, 0.92f, 0.92f)
        batch.draw(whiteTex, liveRect[0], liveRect[1], liveRect[2], liveRect[3])
        batch.setColor(0.22f, 0.72f, 0.44f, 0.92f)
        batch.draw(whiteTex, archiveRect[0], archiveRect[1], archiveRect[2], archiveRect[3])
        batch.color = Color.WHITE

        // Title
        font.data.setScale(1.4f * scale)
        font.color = Color.LIGHT_GRAY
        val titleStr = "Vid Scan"
        layout.setText(font, titleStr)
        font.draw(batch, titleStr, (sw - layout.width) / 2f, sh * 0.80f)

        // Button labels
        font.data.setScale(1.7f * scale)
        font.color = Color.WHITE
        drawCentered("Live Video", liveRect)
        drawCentered("Archive",    archiveRect)

        batch.end()
    }

    /**
     * Points on the edges count as inside.
     */
    private fun hitTest(x: Float, y: Float, r: FloatArray) =
        x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3]

    private fun drawCentered(text: String, r: FloatArray) {
        layout.setText(font, text)
        val tx = r[0] + (r[2] - layout.width)  / 2f
        // BitmapFont draws from the top of the text, so adding half the text height to the
        // rectangle's vertical midpoint centres the label.
        val ty = r[1] + (r[3] + layout.height) / 2f
        font.draw(batch, text, tx, ty)
    }

    override fun Resize(width: Int, height: Int) {
        camera.viewportWidth  = width.toFloat()
        camera.viewportHeight = height.toFloat()
        camera.position.set(width / 2f, height / 2f, 0f)
        camera.update()
        batch.projectionMatrix = camera.combined
        buildLayout(width.toFloat(), height.toFloat())
    }

    override fun Destroy() {
        whiteTex.dispose()
        font.dispose()
    }
}
