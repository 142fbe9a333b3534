/*
 * Runs once per process before any screen opens. Firebase is set up only if no app exists yet, and
 * the Remote Config instance goes into AdsManager's static field for the ad flags. The premium
 * query is started without waiting, so its answer arrives later through PremiumManager.
 */
package com.melvaza.filemanager

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import unnamed.AdsManager
import unnamed.PremiumManager

/**
 * The app. It starts Firebase (from the google_* string resources) and the premium check at
 * launch; adsDisabled switches the app's ads off.
 */
class DocumentsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
        AdsManager.remoteConfig = FirebaseRemoteConfig.getInstance()
        PremiumManager.getInstance().check()
    }

    companion object {
        /**
         * Static and exposed as a plain field, so Java code such as the tests reads and sets
         * DocumentsApplication.adsDisabled directly; it keeps its value until it is set again.
         */
        @JvmField
        var adsDisabled = false
    }
}
