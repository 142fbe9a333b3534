/*
 * Decides when the user may move on from the start screen to the documents screen, based on
 * storage access. On create it loads remote config defaults and starts a fetch, binds the
 * permission panel and the loader, and sets up the start button. On API 29 and below the button
 * asks for read and write external storage through Dexter. Above that it checks all-files access
 * and sends the user to a settings screen if access is missing. onRestart runs the same check when
 * the user comes back, and every granted path ends in proceedToDocuments.
 */
package com.melvaza.filemanager

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.wang.avi.AVLoadingIndicatorView

import unnamed.BaseActivity

class StartActivity : BaseActivity() {

    /**
     * Read once when the activity is built, then matched exactly against three model strings to
     * choose which settings screen to open.
     */
    private val deviceModel: String = Build.MODEL
    private lateinit var remoteConfig: FirebaseRemoteConfig
    private lateinit var permissionLayout: LinearLayout
    private lateinit var loader: AVLoadingIndicatorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        remoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .build()
        // The settings come from an empty builder, so the library defaults apply; the XML defaults
        // below supply values until a fetched config is activated.
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        fetchRemoteConfig()

        Log.e("Activity","Start")
        permissionLayout = findViewById(R.id.llPermission)
        loader = findViewById(R.id.startLoader)
        val ivHint: ImageView = findViewById(R.id.ivHint)
        val tvDesc: TextView = findViewById(R.id.tvDesc)
        val tvDescLow: TextView = findViewById(R.id.tvDescLowerVer)
        val btnStart: Button = findViewById(R.id.btnStarted)
        // API 29 and lower use the runtime-permission branch of the button, so the all-files hint
        // and description are hidden and the lower-version text is shown in their place.
        if (Build.VERSION.SDK_INT <= 29){
            ivHint.visibility = View.GONE
            tvDesc.visibility = View.GONE
            tvDescLow.visibility = View.VISIBLE
        }
        btnStart.setOnClickListener {
            // Q is API 29, so a device on 29 takes the Dexter branch and one on 30 takes the
            // all-files branch below.
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q  ) {
                Dexter.withContext(this)
                    .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .withListener(object : MultiplePermissionsListener {
                        override fun onPermissionsChecked(multiplePermissionsReport: MultiplePermissionsReport) {
                            // The move on happens only when both permissions are granted; an
                            // exception from it is printed, so it does not escape the listener.
                            if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                try {
                                    proceedToDocuments()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            // After a permanent denial the system no longer shows its prompt, so
                            // the dialog points the user to app settings instead.
                            if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied) {
                                showPermissionDialog()
                            }
                        }

                        override fun onPermissionRationaleShouldBeShown(
                            list: List<PermissionRequest>,
                            permissionToken: PermissionToken
                        ) {
                            // Continuing right away shows the system prompt again without any
                            // screen of the app's own that explains why access is needed.
                            permissionToken.continuePermissionRequest()
                        }
                    }).withErrorListener {
                        Toast.makeText(
                            this@StartActivity, "Error occurred! ",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .onSameThread()
                    .check()
            }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // isExternalStorageManager exists only from API 30, which this branch guarantees.
                if (!Environment.isExternalStorageManager()){
                    openAllFilesAccessSettings()
                }else{
                    proceedToDocuments()
                }
            } else {
                proceedToDocuments()
            }
        }
    }

    /**
     * onRestart runs when this activity comes back from being stopped, for example after the
     * settings screen opened by the button. Because it repeats the button's check, access granted
     * in settings leads straight to the documents screen.
     */
    override fun onRestart() {
        super.onRestart()
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q  ) {
            Dexter.withContext(this)
                .withPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(multiplePermissionsReport: MultiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            try {
                                proceedToDocuments()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // for recreate permission view visibility
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied) {
                           // On restart a permanent denial shows the permission panel again and
                           // hides the loader, instead of showing the dialog, so the user can
                           // press start again.
                           permissionLayout.visibility = View.VISIBLE
                            loader.visibility = View.GONE
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        list: List<PermissionRequest>,
                        permissionToken: PermissionToken
                    ) {
                        permissionToken.continuePermissionRequest()
                    }
                }).withErrorListener {
                    Toast.makeText(
                        this@StartActivity, "Error occurred! ",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .onSameThread()
                .check()
        }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageManager()){
                // Without all-files access the panel comes back and the loader is hidden, so the
                // start button is usable again.
                permissionLayout.visibility = View.VISIBLE
                loader.visibility = View.GONE
            }else{
                proceedToDocuments()
            }
        } else {
            proceedToDocuments()
        }
    }
    @RequiresApi(Build.VERSION_CODES.M)
    private fun requestManageStoragePermission(){
        // The model strings must match exactly; any other spelling or suffix goes to the runtime
        // request in the else branch.
        if (deviceModel =="SM-A032F" || deviceModel == "SM-A032F/DS" || deviceModel == "SM-A032M"){
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }else{
            // Request code 1 is passed with the MANAGE_EXTERNAL_STORAGE runtime request.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE),1) // storage
        }
    }

    /**
     * Reached only from the start button on API above 29 when all-files access is missing. The
     * three listed models get this app's details screen, and every other model gets the runtime
     * request followed, if access is still missing, by the all-files access screen.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun openAllFilesAccessSettings() {
        // In the else branch the model check inside requestManageStoragePermission is always
        // false. The ActivityCompat request therefore always runs, and access is checked again
        // right after that call returns.
        if (deviceModel =="SM-A032F" || deviceModel == "SM-A032F/DS"|| deviceModel == "SM-A032M") {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }else {
            requestManageStoragePermission()
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                // The package URI opens the all-files toggle for this app rather than the list of
                // all apps.
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }
        }
    }

    /**
     * Cancel only closes the dialog, and nothing checks again until the activity is restarted.
     */
    private fun showPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.")
        builder.setPositiveButton("GOTO SETTINGS") { dialog, which ->
            dialog.cancel()
            openAppDetailsSettings()
        }
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
        builder.show()
    }

    // navigating user to app settings
    private fun openAppDetailsSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        // Returning from the settings screen brings this activity back through onRestart, which
        // runs the permission check again.
        startActivityForResult(intent, 101)
    }

    private fun fetchRemoteConfig() {
        // fetchAndActivate fetches and then activates the values in one task, and the listener is
        // tied to this activity.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this
            ) { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                }
            }
    }

    // hides the permission prompt, shows the loader and opens the documents screen after a short
    // delay, then closes this screen so that back from the documents screen does not reopen it
    private fun proceedToDocuments() {
        permissionLayout.visibility = View.GONE
        loader.visibility = View.VISIBLE
        // Handler() with no argument uses the looper of the current thread, which here is the main
        // thread, so the launch runs on the UI thread 500 ms later.
        Handler().postDelayed({
            val intent =
                Intent(applicationContext, DocumentsActivity::class.java)
            startActivity(intent)
            ActivitySplash.LaunchState.pending = false
            finish()
        }, 500)
    }
}
