/*
 * Entry screen: it sets the shared LaunchState.pending flag, starts StartActivity and finishes
 * itself in the same onCreate, so it leaves no screen of its own in the back stack.
 */
package com.melvaza.filemanager

import android.content.Intent
import android.os.Bundle

import unnamed.BaseActivity

/**
 * The launcher: marks a launch as pending and opens StartActivity, which clears the mark once the
 * documents screen is open.
 */
class ActivitySplash : BaseActivity() {

    object LaunchState {
        @JvmField
        var pending = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LaunchState.pending = true
        startActivity(Intent(this, StartActivity::class.java))
        finish()
    }
}
