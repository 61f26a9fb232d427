package com.lanbenix.viditems

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs the app under Robolectric for a few seconds through [HostDriver], printing what
 * it logs and each screen that shows. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = HostDriver()
        var shown: String? = null
        val end = System.nanoTime() + 4_000_000_000L
        while (System.nanoTime() < end) {
            host.frames()
            val name = host.screen?.javaClass?.simpleName
            if (name != shown) println("screen: $name").also { shown = name }
        }
    }
}
