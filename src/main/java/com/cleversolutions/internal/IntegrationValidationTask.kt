/*
 * Run once when invoked, it only logs: the SDK version and content rating, whether INTERNET is
 * granted, and each network's adapter and SDK version.
 */
package com.cleversolutions.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.android.CAS

/**
 * Logs what the integration holds: the INTERNET permission and each network's adapter and SDK.
 */
internal class IntegrationValidationTask(
    private val activity: Activity,
    private val applicationRating: ContentRating
) : () -> Unit {

    override fun invoke() {
        Log.i(TAG, "CAS ${CAS.getSDKVersion()} in ${activity.packageName}, content rating $applicationRating")
        if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            Log.e(TAG, "Permission ${Manifest.permission.INTERNET} is missing")
        // Every network is listed, not only those in providers; a missing entry is a warning
        // rather than an error.
        for (network in AdNetwork.values()) {
            val create = MediationManagerImpl.providers[network]
            // Throwable also catches Errors such as NoClassDefFoundError, so one network lacking
            // its SDK logs a warning and the loop goes on.
            try {
                if (create == null) Log.w(TAG, "$network: no adapter")
                else Log.i(TAG, "$network: SDK ${create().getVersionAndVerify()}")
            } catch (e: Throwable) {
                Log.w(TAG, "$network: SDK not found ($e)")
            }
        }
    }

    private companion object {
        const val TAG = "CAS Integration"
    }
}
