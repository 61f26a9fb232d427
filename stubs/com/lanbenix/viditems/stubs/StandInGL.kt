// Stand-in for the GPU, on the test and start class path only: there is no GPU and no EGL here.
// One GL20 (and the GL10 that AndroidGraphics reads the GL version from) that reports shaders
// compiled and programs linked, hands out object ids and does nothing else, so that SpriteBatch,
// ShapeRenderer, BitmapFont and Texture are made and drawn through the app's real code. Nothing
// reaches a screen. A device uses its own GL ES 2.0.
package com.lanbenix.viditems.stubs

import com.badlogic.gdx.graphics.GL20
import java.lang.reflect.Proxy
import java.nio.IntBuffer
import javax.microedition.khronos.opengles.GL10

object StandInGL {
    fun create(): GL20 {
        var lastId = 0
        return Proxy.newProxyInstance(GL20::class.java.classLoader, arrayOf(GL20::class.java, GL10::class.java)) { _, method, args ->
            val name = method.name
            when {
                name == "glGetString" -> if (args[0] == GL20.GL_VERSION) "OpenGL ES 2.0" else "stand-in"
                name == "glGetShaderiv" || name == "glGetProgramiv" -> {
                    val ok = args[1] == GL20.GL_COMPILE_STATUS || args[1] == GL20.GL_LINK_STATUS
                    (args[2] as IntBuffer).put(0, if (ok) 1 else 0)
                    null
                }
                method.returnType == Int::class.javaPrimitiveType ->
                    if (name.startsWith("glGen") || name.startsWith("glCreate")) ++lastId else 0
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == Float::class.javaPrimitiveType -> 0f
                method.returnType == String::class.java -> ""
                else -> null
            }
        } as GL20
    }
}
