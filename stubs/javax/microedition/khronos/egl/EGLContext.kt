// Stand-in for the device's EGL, on the test and start class path only, ahead of android-all's
// class of the same name: Robolectric never loads javax.* into its sandbox, so no shadow reaches
// the EGL that this class hands out, and the real one is native. Its EGL answers AndroidGraphics'
// GL ES 2.0 check with one matching config, and the other calls that libGDX makes without a
// surface with "no display", "no context" or "no value". A device uses its own EGL.
package javax.microedition.khronos.egl

import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL

abstract class EGLContext {
    abstract fun getGL(): GL?

    companion object {
        private val egl = Proxy.newProxyInstance(EGL10::class.java.classLoader, arrayOf(EGL10::class.java)) { _, method, args ->
            when (method.name) {
                "eglChooseConfig" -> { (args[4] as IntArray)[0] = 1; true }
                "eglInitialize", "eglTerminate" -> true
                "eglGetDisplay" -> EGL10.EGL_NO_DISPLAY
                "eglGetCurrentContext" -> EGL10.EGL_NO_CONTEXT
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        } as EGL

        @JvmStatic
        fun getEGL(): EGL = egl
    }
}
