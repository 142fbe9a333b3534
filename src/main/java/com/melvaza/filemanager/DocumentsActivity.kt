/*
 * Shows the activity_documents layout and wires its three buttons, each of which starts one tool
 * screen; nothing is kept between clicks.
 */
package com.melvaza.filemanager

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.widget.Button

import com.melvaza.filemanager.cleaner.CoolerActivity
import com.melvaza.filemanager.cleaner.JunkActivity
import com.melvaza.filemanager.gdriveconn.lib.CloudDriveActivity

import unnamed.BaseActivity

/**
 * Home screen: one entry for each tool screen.
 */
class DocumentsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents)
        findViewById<Button>(R.id.btnJunk).setOnClickListener {
            // The junk cleaner works out its result from the primary shared storage's figures.
            val statFs = StatFs(Environment.getExternalStorageDirectory().path)
            // Both sizes are in bytes and are read at click time. freeBytes counts every free
            // block, not the smaller count of blocks available to apps, so with 1000 total, 300
            // free and 200 available blocks JunkActivity gets 1000 and 300 times the block size.
            startActivity(Intent(this, JunkActivity::class.java)
                .putExtra("total", statFs.totalBytes)
                .putExtra("free", statFs.freeBytes))
        }
        findViewById<Button>(R.id.btnCooler).setOnClickListener {
            startActivity(Intent(this, CoolerActivity::class.java))
        }
        findViewById<Button>(R.id.btnCloud).setOnClickListener {
            startActivity(Intent(this, CloudDriveActivity::class.java))
        }
    }
}
