package com.mivotor.hiddenobjects

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.base.BaseFragment
import com.cleversolutions.ads.android.CAS
import puzzle.hidden.objects.game.R

/**
 * Hosts the navigation graph, from the loading screen on.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Before any screen asks CAS.manager for ads; the manager ID defaults to the package name. Demo ads: the
        // networks' ad unit ids come with the mediation's remote settings, which don't reach this app.
        CAS.initialize(this, null, demoAdMode = true)
        setContentView(R.layout.activity_main)
        if (intent.getBooleanExtra("extra_notify_push", false)) {
            (application as BaseApplication).analyticsCore.sendEvent("notify_push_opened")
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.primaryNavigationFragment
            ?.childFragmentManager?.primaryNavigationFragment
        if ((fragment as? BaseFragment<*>)?.onBackPressed() != true) super.onBackPressed()
    }
}
