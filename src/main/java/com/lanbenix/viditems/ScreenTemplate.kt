package com.lanbenix.viditems

import com.badlogic.gdx.Preferences

/**
 * Common screen scaffold. Adds [setScreen] so screens can navigate.
 * Concrete screens override Initialize/Render/Resize/Destroy.
 */
abstract class ScreenTemplate {

    /** Changes the active screen by string key. */
    var setScreen: ((key: String, opts: Map<String, Any>?) -> Unit)? = null

    /**
     * opts may be null, and its keys are screen-specific; MenuScreen reads "sharedBatch".
     */
    abstract fun Initialize(settings: Preferences, opts: Map<String, Any>?)
    abstract fun Render()
    abstract fun Resize(width: Int, height: Int)
    abstract fun Destroy()
}
