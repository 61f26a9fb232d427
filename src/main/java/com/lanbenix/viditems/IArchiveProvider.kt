package com.lanbenix.viditems

import com.badlogic.gdx.graphics.Pixmap

/** Archive mode: load a file (image/video) via a file picker, optional detection. */
interface IArchiveProvider {
    enum class MediaType { NONE, IMAGE, VIDEO }

    /** Opens a file picker; calls back with URI/path. */
    fun pickFile(callback: (String) -> Unit)
    /**
     * Returns the detected kind, so callers can branch on image versus video right after loading.
     */
    fun loadFile(uri: String): MediaType
    /** Returns the frame at the given time as a Pixmap. */
    fun getFrame(timeSeconds: Float = 0f): Pixmap?
    val mediaType: MediaType
    val durationSeconds: Float
    fun setDetectionEnabled(enabled: Boolean)
    fun getDetectionResults(): List<DetectionResult>
    /**
     * Empty by default, so implementations need not override it.
     */
    fun getDebugText(): String = ""
    fun dispose()
}
