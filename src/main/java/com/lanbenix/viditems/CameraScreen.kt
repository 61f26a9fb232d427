/*
 * Shows a live camera feed full-screen, center-cropped and rotated to the display, under a round
 * record button that switches detection on the provider and, while on, draws detection boxes with
 * labels. Initialize takes the provider from opts, starts it and reads its rotation; Render pulls
 * the newest frame each call, uploads it, then draws feed, overlay and button in that order.
 * imageToScreen repeats Render's fill-scale math so boxes land on the drawn image. The lateinit
 * renderers, camera and font are created only in Initialize, so it must run before Render, Resize
 * or Destroy.
 */
package com.lanbenix.viditems

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import kotlin.math.sqrt

class CameraScreen : ScreenTemplate() {

    private lateinit var gdxCamera: OrthographicCamera
    private lateinit var batch: SpriteBatch
    private lateinit var shapeRenderer: ShapeRenderer
    /**
     * Set only in Initialize from opts; when null there is no feed or overlay, but the button
     * still draws and toggles isRecording.
     */
    private var cameraProvider: ICameraProvider? = null
    /**
     * Kept across frames while incoming frames keep the same size, so the GPU texture is not
     * reallocated every frame.
     */
    private var cameraTexture: Texture? = null

    // Physical rotation of the preview in degrees clockwise.
    // Starts with the portrait default; updated from the provider in Initialize and Resize.
    private var previewRotation: Int = 90
    private lateinit var font: BitmapFont
    private lateinit var glyphLayout: GlyphLayout
    /**
     * Flipped by a tap on the button and mirrored to the provider; the overlay is drawn only while
     * true.
     */
    private var isRecording = false

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        // Viewport equals the screen in pixels and is centered at half its size, so world units
        // are screen pixels with the origin at the bottom-left; all drawing and touch math relies
        // on this.
        gdxCamera = OrthographicCamera(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
        gdxCamera.position.set(Gdx.graphics.width / 2f, Gdx.graphics.height / 2f, 0f)
        gdxCamera.update()

        shapeRenderer = ShapeRenderer()
        shapeRenderer.projectionMatrix = gdxCamera.combined

        batch = SpriteBatch()
        batch.projectionMatrix = gdxCamera.combined

        // Scale the font relative to a 480px-wide reference screen
        font = BitmapFont()
        // A 1080px-wide screen gives a scale of 2.25.
        font.data.setScale(Gdx.graphics.width / 480f)
        font.setColor(Color.WHITE)

        glyphLayout = GlyphLayout()

        // Safe cast: a missing key or a value of another type leaves the provider null and nothing
        // is started.
        val provider = opts?.get("cameraProvider") as? ICameraProvider
        cameraProvider = provider
        provider?.let {
            it.start()
            // Read the preview rotation reported by the provider
            previewRotation = it.getPreviewRotation()
        }
    }

    override fun Render() {
        // Grab newest frame; update texture on GL thread
        cameraProvider?.getLatestFrame()?.let { pix ->
            val existing = cameraTexture
            // A frame of the same size is copied into the existing texture; a size change disposes
            // the old texture and builds a new one.
            if (existing != null && existing.width == pix.width && existing.height == pix.height) {
                existing.draw(pix, 0, 0)
            } else {
                cameraTexture?.dispose()
                cameraTexture = Texture(pix)
            }
            // The pixmap is freed once its pixels are uploaded, so each frame from getLatestFrame
            // is used once.
            pix.dispose()
        }

        Gdx.gl.glClearColor(0.05f, 0.05f, 0.05f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        val sw = Gdx.graphics.width.toFloat()
        val sh = Gdx.graphics.height.toFloat()

        // --- Camera feed (aspect-fill, rotated to match display orientation) ---
        val tex = cameraTexture
        // Until the first frame arrives, only the background and button are drawn.
        if (tex != null) {
            val tw = tex.width.toFloat()
            val th = tex.height.toFloat()

            batch.begin()
            // After rotating by previewRotation, the drawn width/height swap for 90 or 270deg
            val rotated90or270 = previewRotation == 90 || previewRotation == 270
            val drawW0 = if (rotated90or270) th else tw
            val drawH0 = if (rotated90or270) tw else th
            // Scale to fill (center-crop)
            val scale = maxOf(sw / drawW0, sh / drawH0)
            val drawW = drawW0 * scale
            val drawH = drawH0 * scale

            if (previewRotation == 0) {
                batch.draw(tex, (sw - drawW) / 2f, (sh - drawH) / 2f, drawW, drawH)
            } else {
                // rotate around screen center; pass scaled sprite dimensions in texture orientation
                val srcW = if (rotated90or270) drawH else drawW
                val srcH = if (rotated90or270) drawW else drawH
                batch.draw(
                    tex,
                    (sw - srcW) / 2f, (sh - srcH) / 2f,
                    srcW / 2f, srcH / 2f,
                    srcW, srcH,
                    1f, 1f,
                    -previewRotation.toFloat(),
                    0, 0, tex.width, tex.height,
                    false, false
                )
            }
            batch.end()

            // --- Detection overlay ---
            if (isRecording) {
                // The overlay treats texture width and height as the image space of the detection
                // coordinates.
                val detections = cameraProvider?.getDetectionResults() ?: emptyList()
                if (detections.isNotEmpty()) {
                    drawDetectionOverlay(detections, tw, th, sw, sh)
                }
            }
        }

        // --- Record button ---
        // Portrait: circular button centered horizontally, positioned near the bottom.
        // Landscape: circular button pushed to the right edge, vertically centered.
        val isLandscape = sw > sh
        // Both branches take 7% of the shorter screen side, e.g. 1080x1920 gives btnSize 75.6 and
        // btnCircleR about 92.2.
        val btnSize = if (isLandscape) sh * 0.07f else sw * 0.07f
        val btnCircleR = btnSize * 1.22f
        val btnCx = if (isLandscape) sw - btnCircleR - sh * 0.05f else sw / 2f
        val btnCy = if (isLandscape) sh / 2f else sh * 0.09f + btnCircleR
        if (Gdx.input.justTouched()) {
            val tx = Gdx.input.x.toFloat()
            // Touch y is measured from the top, so it is flipped to the bottom-left origin used
            // for drawing.
            val ty = sh - Gdx.input.y.toFloat()
            val dx = tx - btnCx
            val dy = ty - btnCy
            // The hit area extends 24px beyond the white disc, wider than the 12px shadow ring.
            if (sqrt(dx * dx + dy * dy) <= btnCircleR + 24f) {
                isRecording = !isRecording
                cameraProvider?.setDetectionEnabled(isRecording)
            }
        }
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        // Soft shadow ring
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.setColor(0f, 0f, 0f, 0.35f)
        shapeRenderer.circle(btnCx, btnCy, btnCircleR + 12f, 64)
        shapeRenderer.end()
        // White disc
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.setColor(1f, 1f, 1f, 1f)
        shapeRenderer.circle(btnCx, btnCy, btnCircleR, 64)
        shapeRenderer.end()
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        if (isRecording) {
            // Red filled square (stop icon)
            shapeRenderer.setColor(0.88f, 0.1f, 0.1f, 1f)
            val sz = btnSize * 0.58f
            // sz is half the side, so the stop square is 1.16 times btnSize wide.
            shapeRenderer.rect(btnCx - sz, btnCy - sz, sz * 2f, sz * 2f)
        } else {
            // White inner circle (record icon)
            shapeRenderer.setColor(1f, 1f, 1f, 1f)
            shapeRenderer.circle(btnCx, btnCy, btnSize, 64)
        }
        shapeRenderer.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    // --- Helpers ---

    // Map image-space coordinate -> screen pixel.
    private fun imageToScreen(
        ux: Float, uy: Float,
        tw: Float, th: Float,
    ): Pair<Float, Float> {
        val sw = Gdx.graphics.width.toFloat()
        val sh = Gdx.graphics.height.toFloat()
        // Only scaling and centering are applied; ux and uy are not rotated, so they are placed
        // along the swapped drawW0 x drawH0 extent directly.
        val rotated90or270 = previewRotation == 90 || previewRotation == 270
        val drawW0 = if (rotated90or270) th else tw
        val drawH0 = if (rotated90or270) tw else th
        val scale = maxOf(sw / drawW0, sh / drawH0)
        val dw = drawW0 * scale
        val dh = drawH0 * scale
        // Top-left of drawn content on screen
        val x = (sw - dw) / 2f + ux * scale
        // Y is flipped: image top -> screen top
        val y = (sh + dh) / 2f - uy * scale
        return Pair(x, y)
    }

    private fun drawDetectionOverlay(
        results: List<DetectionResult>,
        tw: Float, th: Float,
        sw: Float, sh: Float
    ) {
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)

        // Bounding boxes
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line)
        shapeRenderer.setColor(0.2f, 1f, 0.4f, 1f)
        for (det in results) {
            // Each corner is mapped on its own and joined by four lines, so the box follows
            // whatever shape the mapping gives.
            val (ax, ay) = imageToScreen(det.left, det.top, tw, th)
            val (bx, by) = imageToScreen(det.right, det.top, tw, th)
            val (cx, cy) = imageToScreen(det.right, det.bottom, tw, th)
            val (dx, dy) = imageToScreen(det.left, det.bottom, tw, th)
            shapeRenderer.line(ax, ay, bx, by)
            shapeRenderer.line(bx, by, cx, cy)
            shapeRenderer.line(cx, cy, dx, dy)
            shapeRenderer.line(dx, dy, ax, ay)
        }
        shapeRenderer.end()

        // Labels rendered on top
        batch.begin()
        for (det in results) {
            val corners = listOf(
                imageToScreen(det.left, det.top, tw, th),
                imageToScreen(det.right, det.top, tw, th),
                imageToScreen(det.right, det.bottom, tw, th),
                imageToScreen(det.left, det.bottom, tw, th))
            // The corner with the largest screen y is the visually highest; the list always has
            // four entries, so the !! cannot fail.
            val topPt = corners.maxByOrNull { it.second }!!
            // Confidence 0.873 gives "cat 87%"; zero or negative confidence shows the bare label.
            val label = if (det.confidence > 0f) "${det.label} ${(det.confidence * 100).toInt()}%" else det.label
            font.draw(batch, label, topPt.first, topPt.second)
        }
        batch.end()

        Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    override fun Resize(width: Int, height: Int) {
        val w = width.toFloat()
        val h = height.toFloat()
        gdxCamera.viewportWidth = w
        gdxCamera.viewportHeight = h
        // Repeats Initialize's setup so pixel-space drawing and touch math stay valid after a size
        // change.
        gdxCamera.position.set(w / 2f, h / 2f, 0f)
        gdxCamera.update()
        shapeRenderer.projectionMatrix = gdxCamera.combined
        batch.projectionMatrix = gdxCamera.combined
        // Keeps the font at the same 480px-reference scale as in Initialize.
        font.data.setScale(w / 480f)
        // Re-read the preview rotation from the provider
        cameraProvider?.let { previewRotation = it.getPreviewRotation() }
    }

    override fun Destroy() {
        // The provider is stopped before the textures and renderers are freed.
        cameraProvider?.stop()
        cameraTexture?.dispose()
        shapeRenderer.dispose()
        batch.dispose()
        font.dispose()
    }
}
