package com.lanbenix.viditems

import com.badlogic.gdx.graphics.Pixmap

/** Live-video mode: provides a preview frame + optional per-frame detection. */
interface ICameraProvider {
    fun start()
    fun stop()
    /** Returns the latest frame as a Pixmap. */
    fun getLatestFrame(): Pixmap?
    fun setDetectionEnabled(enabled: Boolean) {}
    /**
     * Defaults to an empty list, so providers without detection need not override this or
     * setDetectionEnabled.
     */
    fun getDetectionResults(): List<DetectionResult> = emptyList()
    fun getPreviewRotation(): Int
    fun dispose()
}
