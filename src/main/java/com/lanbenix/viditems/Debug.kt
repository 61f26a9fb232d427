/*
 * Sends tagged log and error messages to the libgdx application logger, prefixing every tag with a
 * fixed marker and dropping everything while enabled is false.
 */
package com.lanbenix.viditems

import com.badlogic.gdx.Gdx

object Debug {
    var enabled: Boolean = true

    fun log(tag: String, message: String) {
        if (enabled) {
            Gdx.app.log("=-=$tag", message)
        }
    }

    fun error(tag: String, message: String, exception: Throwable? = null) {
        if (enabled) {
            if (exception != null) {
                Gdx.app.error("=-=$tag", message, exception)
            } else {
                Gdx.app.error("=-=$tag", message)
            }
        }
    }
}
