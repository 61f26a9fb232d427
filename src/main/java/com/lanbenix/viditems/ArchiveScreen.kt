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
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.sqrt

class ArchiveScreen : ScreenTemplate() {
    // Backend — nullable, every call is skipped when no provider was passed in
    private var archiveProvider: IArchiveProvider? = null

    // Rendering
    private lateinit var camera:        OrthographicCamera
    private lateinit var batch:         SpriteBatch
    private var ownBatch:               SpriteBatch? = null
    private lateinit var shapeRenderer: ShapeRenderer
    private lateinit var font:          BitmapFont
    private lateinit var layout:        GlyphLayout
    private lateinit var whiteTex:      Texture

    // Per-frame image texture — updated whenever a new frame arrives from getFrame()
    private var frameTexture: Texture? = null
    private var frameW = 1f
    private var frameH = 1f

    // State
    private var mediaType    = IArchiveProvider.MediaType.NONE
    private var isPlaying    = false
    private var duration     = 0f
    private var playPosition = 0f
    private var statusMessage = "No media loaded\nTap 'Pick File' to select an image or video"

    // Detection
    private var detectionOn = false

    // Persistence
    private lateinit var settings: Preferences

    // Scrubber drag state
    private var draggingScrubber = false

    // Async frame delivery — background thread writes to pendingPixmap, main thread reads it
    private val pendingPixmap  = AtomicReference<Pixmap?>(null)
    private val fetchingFrame  = AtomicBoolean(false)
    private val frameExecutor  = Executors.newSingleThreadExecutor()
    private var needsRefetch   = false

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        camera = OrthographicCamera(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
        camera.position.set(Gdx.graphics.width / 2f, Gdx.graphics.height / 2f, 0f)
        camera.update()

        // A SpriteBatch passed as "sharedBatch" is reused instead of creating a new one. Destroy
        // disposes only a batch made here.
        batch         = opts?.get("sharedBatch") as? SpriteBatch ?: SpriteBatch().also { ownBatch = it }
        batch.projectionMatrix = camera.combined
        shapeRenderer = ShapeRenderer().also { it.projectionMatrix = camera.combined }
        font          = BitmapFont()
        layout        = GlyphLayout()
        // A 1x1 white texture, tinted through batch.setColor, draws every solid rectangle. The
        // pixmap can be released once the texture exists.
        val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pixmap.setColor(Color.WHITE)
        pixmap.fill()
        whiteTex      = Texture(pixmap)
        pixmap.dispose()
        archiveProvider = opts?.get("archiveProvider") as? IArchiveProvider
        this.settings = settings

        // The stored toggle is restored and pushed to the provider before the first frame.
        detectionOn = settings.getBoolean("detectOn", false)
        archiveProvider?.setDetectionEnabled(detectionOn)
    }

    override fun Render() {
        val sw = Gdx.graphics.width.toFloat()
        val sh = Gdx.graphics.height.toFloat()
        val dt = Gdx.graphics.deltaTime

        // Advance video playback clock
        if (isPlaying && mediaType == IArchiveProvider.MediaType.VIDEO) {
            // The clock advances by the frame delta rather than by decoded frames, so the
            // displayed frame may lag the position. It is clamped at duration, and playback stops
            // on the first frame that reaches the end.
            playPosition = (playPosition + dt).coerceAtMost(duration)
            if (playPosition >= duration) isPlaying = false
        }

        // Pick up a fresh frame from the background thread (must update GL texture on this thread)
        pendingPixmap.getAndSet(null)?.let { pm ->
            frameW = pm.width.toFloat()
            frameH = pm.height.toFloat()
            val tex = frameTexture
            when {
                // A same-sized frame is drawn into the existing texture, avoiding a new GL texture
                // per video frame. A size change replaces the texture.
                tex != null && tex.width == pm.width && tex.height == pm.height ->
                    tex.draw(pm, 0, 0)
                else -> { frameTexture?.dispose(); frameTexture = Texture(pm) }
            }
            // The texture holds its own copy on the GPU, so the pixmap is released on every path.
            pm.dispose()
        }

        // Kick off a background fetch when:
        //  a) playback is active (always fetch to keep up with decoding), or
        //  b) a new position is needed (scrubber drag, play toggle or detection toggle)
        if (!fetchingFrame.get() && (needsRefetch || (isPlaying && mediaType == IArchiveProvider.MediaType.VIDEO))) {
            // The flag is cleared before submitting, so a request made while this fetch runs
            // starts a new fetch after it finishes.
            needsRefetch = false
            // The position is captured into a val so the background task uses this frame's value,
            // not later scrubber changes.
            val pos = playPosition
            // The flag is set before submitting, so only one getFrame call is ever in flight from
            // this path.
            fetchingFrame.set(true)
            frameExecutor.submit {
                try {
                    // A null result is stored as null, and Render() ignores it, so the last
                    // uploaded frame stays on screen. A frame not yet uploaded is replaced and
                    // released.
                    pendingPixmap.getAndSet(archiveProvider?.getFrame(pos))?.dispose()
                } finally {
                    // The flag is cleared only after the result is published, so the next fetch
                    // cannot start before this frame is visible; a fetch that throws clears it too.
                    fetchingFrame.set(false)
                }
            }
        }

        Gdx.gl.glClearColor(0.05f, 0.05f, 0.05f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        val controlH = controlStripHeight(sh)
        val videoH   = sh - controlH
        // Sizes are relative to a 480 px wide reference. A 960 px wide screen gives a scale of 2.
        val scale    = sw / 480f

        // ── Media display ────────────────────────────────────────────────────
        batch.begin()
        val tex = frameTexture
        if (tex != null) {
            // Fit image inside videoH, preserving aspect ratio
            val fitScale = minOf(sw / frameW, videoH / frameH)
            val dw = frameW * fitScale; val dh = frameH * fitScale
            val dx = (sw - dw) / 2f;    val dy = controlH + (videoH - dh) / 2f
            batch.setColor(Color.WHITE)
            batch.draw(tex, dx, dy, dw, dh)
        } else {
            font.data.setScale(1.1f * scale)
            font.setColor(Color.GRAY)
            val lines = statusMessage.split("\n")
            var ty = sh / 2f + lines.size * font.lineHeight / 2f
            for (line in lines) {
                layout.setText(font, line)
                font.draw(batch, line, (sw - layout.width) / 2f, ty)
                ty -= font.lineHeight * 1.4f
            }
        }
        batch.end()

        // ── Bounding boxes (ShapeRenderer) ───────────────────────────────────
        if (tex != null && detectionOn) {
            // The boxes are drawn between the two batch passes because SpriteBatch and
            // ShapeRenderer cannot be active at the same time.
            val results = archiveProvider?.getDetectionResults() ?: emptyList()
            if (results.isNotEmpty()) drawDetectionOverlay(results, sw, sh, controlH)
        }

        // ── Labels + control strip (SpriteBatch, ShapeRenderer must be ended) ─
        batch.begin()
        if (tex != null && detectionOn) {
            val results = archiveProvider?.getDetectionResults() ?: emptyList()
            drawDetectionLabels(results, sw, sh, controlH, scale)
        }
        drawControlStripBatch(sw, sh, controlH, scale)
        batch.end()

        // ── Play/pause button (ShapeRenderer — outside the SpriteBatch pair) ──
        if (mediaType == IArchiveProvider.MediaType.VIDEO) {
            drawPlayPauseButton(sw, sh, controlH)
        }

        handleInput(sw, sh, controlH)
    }

    // ── Layout ────────────────────────────────────────────────────────────────

    private fun controlStripHeight(sh: Float) =
        if (mediaType == IArchiveProvider.MediaType.VIDEO) sh * 0.20f else sh * 0.13f

    /**
     * Converts image-space pixel coordinates (origin = image top-left, Y down) to screen pixels.
     * The image is letterboxed to fit entirely within the video area above the control strip.
     */
    private fun imageToScreen(ux: Float, uy: Float, sw: Float, sh: Float, controlH: Float): Pair<Float, Float> {
        val videoH    = sh - controlH
        val fitScale  = minOf(sw / frameW, videoH / frameH)
        val dw        = frameW * fitScale; val dh = frameH * fitScale
        val screenX   = (sw - dw) / 2f + ux * fitScale
        // Y is flipped. Image row 0 maps to the top edge of the letterboxed image. With videoH
        // 640, dh 270 and controlH 100, uy=0 gives 100 + 455 = 555, and uy=1080 at fitScale 0.25
        // gives 285.
        val screenY   = controlH + (videoH + dh) / 2f - uy * fitScale  // flip Y
        return Pair(screenX, screenY)
    }

    // ── Detection rendering ───────────────────────────────────────────────────

    private fun drawDetectionOverlay(results: List<DetectionResult>, sw: Float, sh: Float, controlH: Float) {
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line)
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapeRenderer.setColor(0.2f, 1f, 0.4f, 1f)
        for (r in results) {
            val (x1, y1) = imageToScreen(r.left,  r.top,    sw, sh, controlH)
            val (x2, y2) = imageToScreen(r.right, r.top,    sw, sh, controlH)
            val (x3, y3) = imageToScreen(r.right, r.bottom, sw, sh, controlH)
            val (x4, y4) = imageToScreen(r.left,  r.bottom, sw, sh, controlH)
            shapeRenderer.line(x1, y1, x2, y2)
            shapeRenderer.line(x2, y2, x3, y3)
            shapeRenderer.line(x3, y3, x4, y4)
            shapeRenderer.line(x4, y4, x1, y1)
        }
        shapeRenderer.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    private fun drawDetectionLabels(results: List<DetectionResult>, sw: Float, sh: Float, controlH: Float, scale: Float) {
        font.data.setScale(scale * 0.9f)
        font.setColor(Color.WHITE)
        for (r in results) {
            val pts = listOf(
                imageToScreen(r.left,  r.top,    sw, sh, controlH),
                imageToScreen(r.right, r.top,    sw, sh, controlH),
                imageToScreen(r.right, r.bottom, sw, sh, controlH),
                imageToScreen(r.left,  r.bottom, sw, sh, controlH)
            )
            // A confidence of 0.873 shows as "87%". Zero or negative confidence shows the label
            // alone.
            val label = if (r.confidence > 0f) "${r.label} ${(r.confidence * 100).toInt()}%"
                        else r.label
            // pts always has four entries, so the !! cannot throw. The corner with the greatest
            // screen Y is the box's top edge, where the label baseline sits.
            val top   = pts.maxByOrNull { it.second }!!
            font.draw(batch, label, top.first, top.second)
        }
    }

    // ── Control strip ─────────────────────────────────────────────────────────

    private fun drawControlStripBatch(sw: Float, sh: Float, controlH: Float, scale: Float) {
        val isVideo = mediaType == IArchiveProvider.MediaType.VIDEO
        val pad   = sw * 0.03f
        val btnH  = controlH * if (isVideo) 0.48f else 0.72f
        // This centres a button of 0.7 × btnH inside btnH, plus 2 px. With btnH 100 the button
        // spans 17 to 87.
        val btnY  = (btnH - btnH * 0.7f) / 2f + 2f  // centre-ish
        val btnW  = sw * 0.20f
        val btnWC = sw * 0.36f   // centred button is wider

        // Strip background
        batch.setColor(0f, 0f, 0f, 0.6f)
        batch.draw(whiteTex, 0f, 0f, sw, controlH)

        // Scrubber bar (video only) — row above the buttons inside the control strip
        if (isVideo && duration > 0f) {
            // The scrubber row sits above the button row, inside the same strip.
            val sY  = btnH + controlH * 0.12f
            val sH  = controlH * 0.14f
            val sX  = pad
            val sW  = sw - pad * 2f

            // Track background
            batch.setColor(0.35f, 0.35f, 0.40f, 0.9f)
            batch.draw(whiteTex, sX, sY, sW, sH)

            // Filled portion
            val frac = if (duration > 0f) playPosition / duration else 0f
            batch.setColor(0.25f, 0.70f, 1f, 1f)
            batch.draw(whiteTex, sX, sY, sW * frac, sH)
        }

        val btnBH = btnH * 0.7f   // slightly shorter than strip for padding

        // Back button
        val backX = pad
        drawBtnBg(backX, btnY, btnW, btnBH, 0.28f, 0.28f, 0.35f)

        // Pick File button — centred
        val pickX = (sw - btnWC) / 2f
        drawBtnBg(pickX, btnY, btnWC, btnBH, 0.18f, 0.50f, 0.85f)

        // Detect toggle — right
        val detectX = sw - pad - btnW
        val detectColor = if (detectionOn) floatArrayOf(0.15f, 0.68f, 0.25f) else floatArrayOf(0.38f, 0.38f, 0.38f)
        drawBtnBg(detectX, btnY, btnW, btnBH, detectColor[0], detectColor[1], detectColor[2])

        batch.setColor(Color.WHITE)

        // Button labels
        font.data.setScale(0.85f * scale)
        font.setColor(Color.WHITE)
        drawBtnLabel("< Back",     backX,  btnY, btnW, btnBH)
        drawBtnLabel("Pick File",  pickX,  btnY, btnWC, btnBH)
        drawBtnLabel(if (detectionOn) "Detect ON" else "Detect OFF", detectX, btnY, btnW, btnBH)
    }

    private fun drawBtnBg(x: Float, y: Float, w: Float, h: Float, r: Float, g: Float, b: Float) {
        batch.setColor(r, g, b, 0.88f)
        batch.draw(whiteTex, x, y, w, h)
    }

    private fun drawBtnLabel(text: String, bx: Float, by: Float, bw: Float, bh: Float) {
        layout.setText(font, text)
        val tx = bx + (bw - layout.width) / 2f
        val ty = by + (bh + layout.height) / 2f
        font.draw(batch, text, tx, ty)
    }

    /** Small ▶/⏸ circle drawn in the control strip area to the left of the centered Pick button. */
    private fun drawPlayPauseButton(sw: Float, sh: Float, controlH: Float) {
        // This is only called for video, so the 0.48 factor always applies. These constants must
        // match drawControlStripBatch and handleInput, or taps miss the drawn circle.
        val btnH = controlH * if (mediaType == IArchiveProvider.MediaType.VIDEO) 0.48f else 0.72f

        // Play/pause sits between the back button and the Pick File button
        val backR  = 0.03f * sw + 0.20f * sw
        val pickL  = (sw - 0.36f * sw) / 2f
        val cx     = (backR + pickL) / 2f
        val cy     = btnH / 2f
        // The radius is limited by both the strip height and the gap between the Back and Pick
        // File buttons.
        val radius = minOf(btnH * 0.38f, (pickL - backR) * 0.42f)

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.setColor(Color.WHITE)
        shapeRenderer.circle(cx, cy, radius, 48)

        shapeRenderer.setColor(0.10f, 0.10f, 0.10f, 1f)
        if (isPlaying) {
            val barW = radius * 0.22f
            val barH = radius * 0.70f
            shapeRenderer.rect(cx - barW - radius * 0.15f, cy - barH / 2f, barW, barH)
            shapeRenderer.rect(cx + radius * 0.15f,         cy - barH / 2f, barW, barH)
        } else {
            val tx = cx - radius * 0.28f
            val h  = radius * 0.42f
            // The triangle points right, with its tip at cx + h.
            shapeRenderer.triangle(tx, cy - h, tx, cy + h, cx + h, cy)
        }
        shapeRenderer.end()
    }

    // ── Input handling ────────────────────────────────────────────────────────

    private fun handleInput(sw: Float, sh: Float, controlH: Float) {
        val isVideo = mediaType == IArchiveProvider.MediaType.VIDEO
        val pad     = sw * 0.03f
        val btnW    = sw * 0.20f
        val btnWC   = sw * 0.36f
        val btnH    = controlH * if (isVideo) 0.48f else 0.72f
        val btnY    = (btnH - btnH * 0.7f) / 2f + 2f
        val btnBH   = btnH * 0.7f
        // For non-video, sY and sH give a zero-height band below the screen. The hit test also
        // checks isVideo.
        val sY      = if (isVideo) btnH + controlH * 0.12f else -1f
        val sH      = if (isVideo) controlH * 0.14f else 0f
        val sX      = pad
        val sW      = sw - pad * 2f

        // Play/pause circle bounds (must match drawPlayPauseButton)
        val backR   = pad + btnW           // left edge of play button zone
        val pickL   = (sw - btnWC) / 2f    // right edge
        val playCX  = (backR + pickL) / 2f
        val playCY  = btnH / 2f
        // A tap counts up to 8 px outside this radius.
        val playR   = minOf(btnH * 0.38f, (pickL - backR) * 0.42f)

        if (Gdx.input.justTouched()) {
            val tx = Gdx.input.x.toFloat()
            val ty = sh - Gdx.input.y.toFloat()  // Gdx.input.y is top-down, drawing Y is bottom-up

            // Scrubber drag start
            if (isVideo && ty >= sY && ty <= sY + sH && tx >= sX && tx <= sX + sW) {
                draggingScrubber = true
                // A tap halfway along the track gives 0.5 × duration. The fraction is clamped to
                // 0..1.
                playPosition     = ((tx - sX) / sW).coerceIn(0f, 1f) * duration
                needsRefetch     = true
            }
            // Play/pause button
            else if (isVideo && dist(tx, ty, playCX, playCY) <= playR + 8f) {
                isPlaying = !isPlaying
                // Pressing play at the end restarts from 0.
                if (isPlaying && playPosition >= duration) playPosition = 0f
                // Pausing requests no fetch, so the current frame stays.
                needsRefetch = isPlaying   // kick off a fetch immediately on play
            }
            // Back button
            else if (tx >= pad && tx <= pad + btnW && ty >= btnY && ty <= btnY + btnBH) {
                setScreen?.invoke("menu", null)
            }
            // Pick File button
            else if (tx >= pickL && tx <= (sw + btnWC) / 2f && ty >= btnY && ty <= btnY + btnBH) {
                pickFile()
            }
            // Detect toggle
            else {
                // The detect toggle is the last check, so taps outside every region do nothing.
                val rx = sw - pad - btnW
                if (tx >= rx && tx <= rx + btnW && ty >= btnY && ty <= btnY + btnBH) {
                    detectionOn = !detectionOn
                    archiveProvider?.setDetectionEnabled(detectionOn)
                    // A refetch is needed so the provider produces results for the frame already
                    // on screen. It is skipped when nothing is loaded.
                    if (detectionOn && frameTexture != null) needsRefetch = true
                    // The setting is persisted so Initialize restores it on the next visit.
                    settings.putBoolean("detectOn", detectionOn)
                    settings.flush()
                }
            }
        } else if (Gdx.input.isTouched && draggingScrubber && isVideo) {
            // Only X is read during a drag, so the drag continues if the finger leaves the bar
            // vertically.
            val tx   = Gdx.input.x.toFloat()
            playPosition = ((tx - sX) / sW).coerceIn(0f, 1f) * duration
            needsRefetch = true
        }
        // Releasing the touch ends the drag, whether or not it started on the scrubber.
        if (!Gdx.input.isTouched) draggingScrubber = false
    }

    private fun dist(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x1 - x2; val dy = y1 - y2
        return sqrt(dx * dx + dy * dy)
    }

    // ── File picking ──────────────────────────────────────────────────────────

    private fun pickFile() {
        archiveProvider?.pickFile { path ->
            // statusMessage is read by Render(), so it is written on the render thread.
            Gdx.app.postRunnable { statusMessage = "Loading..." }
            Thread {
                // Loading runs on its own thread so the render loop keeps drawing during a slow
                // load.
                val type = archiveProvider?.loadFile(path) ?: IArchiveProvider.MediaType.NONE
                if (type == IArchiveProvider.MediaType.NONE) {
                    Gdx.app.postRunnable { statusMessage = "Unsupported or unreadable file" }
                    return@Thread
                }
                val dur   = archiveProvider?.durationSeconds ?: 0f
                // A first frame that cannot be read is shown as none, as a null frame is.
                val firstFrame = try { archiveProvider?.getFrame(0f) } catch (e: Exception) { null }
                // The first frame goes through pendingPixmap like executor frames. The remaining
                // state is applied on the render thread.
                pendingPixmap.getAndSet(firstFrame)?.dispose()   // publish frame; Render() will upload it
                Gdx.app.postRunnable {
                    mediaType     = type
                    duration      = dur
                    playPosition  = 0f
                    isPlaying     = false
                    statusMessage = ""
                    // The detection setting is pushed again after each load, so the new file uses
                    // the current toggle.
                    archiveProvider?.setDetectionEnabled(detectionOn)
                }
            }.start()
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun Resize(width: Int, height: Int) {
        val w = width.toFloat(); val h = height.toFloat()
        // The camera stays pixel-for-pixel with its origin at the bottom-left, so touch
        // coordinates (after the Y flip) match drawing coordinates.
        camera.viewportWidth = w; camera.viewportHeight = h
        camera.position.set(w / 2f, h / 2f, 0f); camera.update()
        shapeRenderer.projectionMatrix = camera.combined
        batch.projectionMatrix         = camera.combined
    }

    override fun Destroy() {
        frameExecutor.shutdown()
        // A frame produced but not yet uploaded is released here, since Render() will not run
        // again.
        pendingPixmap.getAndSet(null)?.dispose()   // release any unconsumed frame
        frameTexture?.dispose(); frameTexture = null
        shapeRenderer.dispose()
        whiteTex.dispose()
        font.dispose()
        ownBatch?.dispose()
    }
}
