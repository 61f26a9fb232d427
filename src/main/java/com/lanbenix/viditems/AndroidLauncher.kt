/*
 * Runs the libGDX app inside an Android activity. onCreate builds a registry with a logging
 * lambda, a camera provider and an archive provider, hands it to AppMain, and wraps the libGDX
 * view in a padded FrameLayout. That container is shown at once only if the camera and internet
 * permissions are already held; otherwise onRequestPermissionsResult shows it after the user
 * answers. The archive provider is kept in a field so activity results can be passed on to it.
 */
package com.lanbenix.viditems

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import java.util.LinkedHashMap

class AndroidLauncher : AndroidApplication() {
    private val APPNAME = C.APPNAME

    private val PERMISSIONS_REQUEST_CODE = 101

    private var archiveProvider: AndroidArchiveProvider? = null

    /**
     * Checks each permission in order. At the first one not granted, it requests the whole array
     * and checks again at once. The request is asynchronous, so that second check usually still
     * fails and false is returned. True means every permission was already granted on entry.
     */
    private fun getPermission(permission: Array<String>): Boolean {
        var index = 0
        while (index < permission.size) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission[index]
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(APPNAME, "You have permission : " + permission[index])
            } else {
                ActivityCompat.requestPermissions(this, permission, PERMISSIONS_REQUEST_CODE)
                if (ContextCompat.checkSelfPermission(
                        this,
                        permission[index]
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.e(APPNAME, "You DO NOT have permission : " + permission[index])
                    return false
                } else {
                    Log.d(APPNAME, "You have permission : " + permission[index])
                }
            }
            index++
        }
        return true
    }

    fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val permissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA
        )
        val config = AndroidApplicationConfiguration()

        // getExternalFilesDir returns null when shared storage is unavailable, and mkdirs is then
        // skipped.
        val dir = getExternalFilesDir(null)
        dir?.mkdirs()

        val customPlatformRegistry: MutableMap<String, Any> = LinkedHashMap()
        // Maps a level to a log call: 1 or lower is an error, 2 a warning, higher a debug message.
        // For example, a=2 fails 1>=a but passes 2>=a, so Log.w is used. The trailing Unit gives
        // the lambda the type (Int, String) -> Unit.
        customPlatformRegistry["Log"] = { a: Int, s: String ->
            if (1 >= a) {
                Log.e(APPNAME, s)
            } else if (2 >= a) {
                Log.w(APPNAME, s)
            } else {
                Log.d(APPNAME, s)
            }
            Unit
        }

        customPlatformRegistry.put("cameraProvider", AndroidCameraProvider(this))

        val provider = AndroidArchiveProvider(this)
        archiveProvider = provider
        customPlatformRegistry.put("archiveProvider", provider)

        // After addView below, this view's parent is the container, which
        // onRequestPermissionsResult reaches through graphics.view.parent.
        val androidView = initializeForView(AppMain(customPlatformRegistry), config)

        // Converts 20 dp to pixels, so at density 2.0 each side gets 40 px of padding.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(this)
        container.setPadding(pad, pad, pad, pad)
        container.addView(androidView)
        // libGDX is set up either way, as AndroidApplication's lifecycle needs it. On false, no
        // view is set yet; onRequestPermissionsResult sets it once the user has answered.
        if (!getPermission(permissions)) {
            return
        }
        setContentView(container)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Called after the base class handles the result.
        archiveProvider?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result decides which message is logged, and the view is shown
            // either way.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(APPNAME, "Permission granted : " + permissions)
            } else {
                Log.d(APPNAME, "Permission denied : " + permissions)
            }
            // The padded container that onCreate held back; without the camera, Live Video's
            // camera fails to open and the rest of the app still runs.
            setContentView(graphics.view.parent as View)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
