/*
 * Drives the launcher activity under Robolectric through HostDriver and checks what it does at
 * start and when permission answers come in. When permissions are granted it wraps the game view
 * in a padded FrameLayout, keeps the screen on and passes the log and provider options. Without
 * camera permission it asks for INTERNET and CAMERA and shows nothing until the grant arrives.
 * Each test builds its own HostDriver, and log checks clear ShadowLog first so that only later
 * messages are compared.
 */
package com.lanbenix.viditems

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    /**
     * Reduces each entry logged under the "viditems" tag to its priority and text, so that
     * assertions ignore the rest of the entry.
     */
    private fun appLogs() = ShadowLog.getLogsForTag("viditems").map { it.type to it.msg }

    @Test
    fun launchWithPermissionsShowsThePaddedGameViewAndHandsTheRegistryOn() {
        val host = HostDriver()
        val content = host.activity.findViewById<ViewGroup>(android.R.id.content)!!
        val container = content.getChildAt(0) as FrameLayout
        // The padding is 20 dp in pixels, truncated: a density of 1.0 gives 20 px and 2.0 gives
        // 40.
        val pad = (20 * host.activity.resources.displayMetrics.density).toInt()
        assertEquals(listOf(pad, pad, pad, pad),
            listOf(container.paddingLeft, container.paddingTop, container.paddingRight, container.paddingBottom))
        assertSame(host.graphics.view, container.getChildAt(0))
        assertTrue(host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The activity's private archiveProvider field must hold the very object that the driver
        // supplied, not a copy.
        assertSame(host.field<Any>(host.activity, "archiveProvider"), host.archiveProvider)
        assertTrue(host.opts.keys.containsAll(listOf("Log", "cameraProvider", "archiveProvider")))

        // The "Log" entry logs level 1 and below as errors, 2 as warnings, higher as debug.
        @Suppress("UNCHECKED_CAST")
        val log = host.opts["Log"] as (Int, String) -> Unit
        ShadowLog.clear()
        // Levels 0, 2 and 3 each fall into a different branch of the rule above.
        log(0, "a"); log(2, "b"); log(3, "c")
        assertEquals(listOf(Log.ERROR to "a", Log.WARN to "b", Log.DEBUG to "c"), appLogs())
    }

    @Test
    fun launchWithoutCameraPermissionRequestsItSetsNoViewAndShowsTheAppOnceGranted() {
        val host = HostDriver(grantCamera = false)
        val request = shadowOf(host.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA), request.requestedPermissions)
        // No children means no content view was set before the grant.
        assertEquals(0, host.activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)

        // The permission is granted on the application first, so it already holds when the
        // activity receives the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        host.activity.onRequestPermissionsResult(101, arrayOf(*request.requestedPermissions),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val content = host.activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertSame(host.graphics.view, (content.getChildAt(0) as FrameLayout).getChildAt(0))
    }

    @Test
    fun permissionAnswersAreLoggedForTheLaunchersOwnRequestCodeOnly() {
        val host = HostDriver()
        val camera = arrayOf<String?>(Manifest.permission.CAMERA)
        ShadowLog.clear()
        host.activity.onRequestPermissionsResult(101, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.activity.onRequestPermissionsResult(101, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        // An empty results array still counts as denied, and request code 7 below adds no entry at
        // all.
        host.activity.onRequestPermissionsResult(101, camera, intArrayOf())
        host.activity.onRequestPermissionsResult(7, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only the text before " :" is compared, so whatever the message appends after it does not
        // matter.
        val messages = appLogs().map { it.second.substringBefore(" :") }
        assertEquals(listOf("Permission granted", "Permission denied", "Permission denied"), messages)
    }

    @Test
    fun externalStorageIsWritableOnlyWhileMounted() {
        val host = HostDriver()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertTrue(host.activity.isExternalStorageWritable())
        // A read-only mount is still mounted, yet it must report false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY)
        assertFalse(host.activity.isExternalStorageWritable())
    }
}
