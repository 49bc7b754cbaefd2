/*
 * Starts the app the way the launcher does and checks where SplashActivity leads. It opens Welcome
 * on the first run, Login on later runs, and Main once the member is signed in. The splash screen
 * first fetches a logo and stores its URL in preferences, so a failed request must offer a retry
 * before anything opens.
 */
package com.zalrelio.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.zalrelio.AppTest
import com.zalrelio.R
import com.zalrelio.util.AppConstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class LaunchTest : AppTest() {

    private fun launchFromLauncher(): SplashActivity {
        // Confirms that the launcher intent targets SplashActivity before the activity is built
        // from it.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    private fun openedAfterSplash(): Intent {
        val splash = launchFromLauncher()
        waitUntil("splash to finish") { splash.isFinishing }
        return nextStarted()!!
    }

    @Test
    fun firstLaunchShowsTheLogoAndOpensWelcome() {
        val splash = launchFromLauncher()
        val logo = splash.findViewById<ImageView>(R.id.iv_logo)
        // The logo load and the splash finishing complete asynchronously, so the wait covers both.
        waitUntil("logo") { logo.drawable != null && splash.isFinishing }
        assertEquals(backend.url + "images/logo.png", pref(AppConstant.LOGO))
        assertEquals(WelcomeActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aFailedLogoRequestOffersARetry() {
        lateinit var splash: SplashActivity
        whileBackendDown {
            splash = launchFromLauncher()
            waitUntil("retry") { snack(splash) == app.getString(R.string.request_failed) }
        }
        assertFalse(splash.isFinishing)
        // Clicking the snackbar action repeats the logo request, now with the backend back up.
        splash.findViewById<View>(R.id.snackbar_action).performClick()
        waitUntil("splash to finish") { splash.isFinishing }
        assertEquals(WelcomeActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun laterLaunchesOpenLoginOrMain() {
        // The first run opens Welcome, so that start is consumed before the later runs are
        // checked.
        openedAfterSplash()
        assertEquals(LoginActivity::class.java.name, openedAfterSplash().component!!.className)
        signIn()
        assertEquals(MainActivity::class.java.name, openedAfterSplash().component!!.className)
    }
}
