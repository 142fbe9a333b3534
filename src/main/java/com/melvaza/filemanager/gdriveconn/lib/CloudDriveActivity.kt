/*
 * Shows the Google Drive connection screen: a login panel when no Google account is signed in, or
 * a Drive card with the account email when one is. onStart reads the last signed-in account and
 * chooses the panel, and onResume applies the same choice from the stored account. Login starts
 * Google Sign-In with the Drive file scope, and a successful result opens GDriveDebugViewActivity,
 * as does a tap on the card. The delete icon signs out, revokes access and recreates the screen.
 * Each button first calls isNetworkConnected and shows a toast when it returns false.
 */
package com.melvaza.filemanager.gdriveconn.lib

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.melvaza.filemanager.R
import com.melvaza.filemanager.lib.GDriveDebugViewActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive

import java.io.File

import unnamed.BaseActivity
import unnamed.DriveServiceHelper

class CloudDriveActivity : BaseActivity() {
    private lateinit var statusText: TextView
    private lateinit var deleteIcon: ImageView
    /**
     * Null until onStart reads it; onResume always runs after onStart, so it sees the value set
     * there.
     */
    private var signedInAccount: GoogleSignInAccount? = null
    private lateinit var gdriveCard: CardView
    private lateinit var loginScreen: RelativeLayout
    private lateinit var loginButton: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_drive)
        bindViews()

        // A fixed path under the shared Download folder. mkdirs reports most failures by returning
        // false, which is not checked, and any thrown exception is swallowed, so the screen opens
        // whether or not the folder exists.
        val driveFolder = File("/storage/emulated/0/Download/Drive")
        if (!driveFolder.exists()) {
            try {
                driveFolder.mkdirs()
            } catch (e: Exception) {

            }
        }
        gdriveCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isNetworkConnected(applicationContext)) {
                    val intent = Intent(this@CloudDriveActivity, GDriveDebugViewActivity::class.java)
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        this@CloudDriveActivity,
                        "Your network seems off! Please check it and try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        deleteIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isNetworkConnected(applicationContext)) {
                 signOutAndRecreate()
                } else {
                    Toast.makeText(
                        this@CloudDriveActivity,
                        "Your network seems off! Please check it and try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isNetworkConnected(applicationContext)) {
                    startSignInFlow()
                }else{
                    Toast.makeText(
                        this@CloudDriveActivity,
                        "Your network seems off! Please check it and try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }
    override fun onStart() {
        super.onStart()

        // Returns the account cached by Google Sign-In, or null when nobody is signed in or the
        // account was signed out.
        signedInAccount = GoogleSignIn.getLastSignedInAccount(applicationContext)

        if (signedInAccount == null) {
            //Not Signed In yet;
            loginScreen.visibility = View.VISIBLE
            gdriveCard.visibility = View.GONE
        } else {
            loginScreen.visibility = View.GONE
            gdriveCard.visibility = View.VISIBLE

            // The !! is safe here only because the null case was handled in the branch above.
            statusText.text = signedInAccount!!.email
            DriveServiceHelper(
                DriveServiceHelper.getGoogleDriveService(
                    applicationContext,
                    signedInAccount!!,
                    "appName")
            )
        }
    }

    override fun onResume() {
        super.onResume()

        if (signedInAccount == null) {
            loginScreen.visibility = View.VISIBLE
            gdriveCard.visibility = View.GONE
        } else {
            loginScreen.visibility = View.GONE
            gdriveCard.visibility = View.VISIBLE
        }
    }

    private fun bindViews() {
        statusText = findViewById(R.id.status)
        gdriveCard = findViewById(R.id.cvGdrive)
        deleteIcon = findViewById(R.id.ivDelete)
        loginScreen= findViewById(R.id.rlLoginScreen)
        loginButton = findViewById(R.id.btnLogin)
    }

    private fun startSignInFlow() {
        // Request code 100 is the case that onActivityResult matches.
        startActivityForResult(buildSignInClient().signInIntent, 100)
    }

    private fun buildSignInClient(): GoogleSignInClient {
        // DEFAULT_SIGN_IN plus Drive.SCOPE_FILE, which covers only files the app creates or opens,
        // and the email request supplies the address shown in statusText.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Drive.SCOPE_FILE)
            .requestEmail()
            .build()

       return GoogleSignIn.getClient(applicationContext, signInOptions)!!
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            100 -> {
                // Only RESULT_OK with non-null data counts as success; a cancel or missing data
                // leads to the toast.
                if (resultCode == RESULT_OK && data != null) {
                    startActivity(Intent(this, GDriveDebugViewActivity::class.java))
                } else {
                    Toast.makeText(this, "login required", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // super is called after the switch, so the base activity still receives every result,
        // including code 100.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun signOutAndRecreate() {
        // The client uses the default options, not the Drive-scoped options from
        // buildSignInClient.
        val googleSignInClient = GoogleSignIn.getClient(
            applicationContext, GoogleSignInOptions.DEFAULT_SIGN_IN
        )
        // Access is revoked once the sign-out has finished, and the screen is recreated once
        // both have, so it no longer finds the old account.
        googleSignInClient.signOut().addOnCompleteListener {
            googleSignInClient.revokeAccess().addOnCompleteListener { recreate() }
        }
    }
    /**
     * On API 23 and up the active network must report internet, validated and not suspended; a
     * Wi-Fi network behind a login page lacks VALIDATED and so returns false. The !! throws if the
     * connectivity service is null.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm!!.activeNetwork
            val networkCapabilities = cm.getNetworkCapabilities(network)

            // Null capabilities means there is no active network at all.
            if (networkCapabilities == null) {
                Log.d("CloudDriveActivity", "Device Offline")
                return false
            }
            Log.d("CloudDriveActivity", "Device Online")
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            ) {
                Log.d("CloudDriveActivity", "Connected to Internet")
                return true
            }
            Log.d("CloudDriveActivity", "Not connected to Internet")
            return false
        } else {
            val activeNetwork = cm!!.activeNetworkInfo
            // On older versions a network that is still connecting counts as online, which is a
            // looser test than the validated check above.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting && activeNetwork.isAvailable
        }
    }
}
