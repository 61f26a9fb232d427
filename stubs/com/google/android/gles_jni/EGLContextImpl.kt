// Stand-in for android-all's EGLContextImpl, on the test and start class path only, beside the
// stand-in EGLContext: EGL10.EGL_NO_CONTEXT is one, and the real one makes a native GL.
package com.google.android.gles_jni

import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL

class EGLContextImpl(private val context: Long) : EGLContext() {
    override fun getGL(): GL? = null
}
