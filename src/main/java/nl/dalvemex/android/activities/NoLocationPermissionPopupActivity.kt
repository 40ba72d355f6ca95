/*
 * Asks for fine location permission and closes with RESULT_OK once it is granted, either through
 * the system dialog or after the user comes back from app settings. Other activities start it
 * through maybeShowPopup, which launches it for a result under requestCode only on API 23 and up,
 * and only when the permission is missing. If a denial can no longer be asked about, the user is
 * sent to this app's settings page, and onResume finishes the popup on return if the permission
 * was granted there.
 */
package nl.dalvemex.android.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import nl.dalvemex.android.R

class NoLocationPermissionPopupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_location_permission_popup)

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.locationPermissionButton).setOnClickListener{
            givePermission()
        }
    }

    override fun onResume() {
        super.onResume()
        // when user return from settings recheck
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        // This also runs on first show, so a permission granted in the meantime closes the popup
        // at once.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_OK)
            finish()
        }

    }

    /**
     * The system dialog is asked for first. When it answers with a denial and no rationale, it will
     * not show again, so onRequestPermissionsResult sends the user to app settings, and onResume
     * rechecks on return.
     */
    private fun givePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
        } else {
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty result array means the request was cancelled, so it counts as not granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_OK)
                finish()
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                openSettings()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        /**
         * Private code that matches the request here; callers see requestCode instead.
         */
        private const val LOCATION_PERMISSION_REQUEST = 892

        /**
         * Code under which callers receive this popup's result in onActivityResult.
         */
        const val requestCode = 1832

        fun maybeShowPopup(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    activity.startActivityForResult(
                        Intent(
                            activity,
                            NoLocationPermissionPopupActivity::class.java
                        ), requestCode
                    )
                }
            }
        }
    }
    private fun openSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package URI points the settings screen at this app's own details page.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }
}
