/*
 * Builds a padded TextView in code and shows the email of the last Google account signed in on
 * this device, or a not-signed-in notice when there is none.
 */
package com.melvaza.filemanager.lib

import android.os.Bundle
import android.widget.TextView

import com.google.android.gms.auth.api.signin.GoogleSignIn

import unnamed.BaseActivity

/**
 * The Drive view: the signed-in account it is connected to.
 */
class GDriveDebugViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = GoogleSignIn.getLastSignedInAccount(this)
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            text = if (account != null) "Connected to Google Drive as ${account.email}" else "Not signed in"
        })
    }
}
