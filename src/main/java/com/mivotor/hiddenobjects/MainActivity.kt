/*
 * Starts CAS, shows the navigation layout, records opens from the push notification and routes
 * Back to the current screen.
 */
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
        // Before any screen asks CAS.manager for ads; the manager ID defaults to the package name.
        CAS.initialize(this, null)
        setContentView(R.layout.activity_main)
        // Checked on every onCreate, so a recreated activity with the same intent sends the event
        // again.
        if (intent.getBooleanExtra("extra_notify_push", false)) {
            (application as BaseApplication).analyticsCore.sendEvent("notify_push_opened")
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.primaryNavigationFragment
            ?.childFragmentManager?.primaryNavigationFragment
        // The nav host's current fragment decides first; a non-BaseFragment or a false answer
        // falls back to the default Back.
        if ((fragment as? BaseFragment<*>)?.onBackPressed() != true) super.onBackPressed()
    }
}
