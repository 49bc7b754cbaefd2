/*
 * Base class for Robolectric tests. Each test gets its own StubBackend: AppConstant's API and
 * image URLs are aimed at it before the test, and the server is stopped after. The while helpers
 * break one thing for the length of a block (server down, non-JSON replies, no network) and undo
 * it in finally, so a failing block leaves later code unaffected. The other helpers launch
 * screens, pump the main looper while background requests finish, and read views, toasts,
 * snackbars, spinners and preferences.
 */
package com.zalrelio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.zalrelio.activity.BaseActivity
import com.zalrelio.activity.MainActivity
import com.zalrelio.stub.StubBackend
import com.zalrelio.util.AppConstant
import java.net.NetworkInterface
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs each test against a fresh backend stand-in that the app's backend setting points at.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Assigned in startBackend; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var backend: StubBackend

    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = StubBackend().start()
        pointAtBackend()
    }

    private fun pointAtBackend() {
        AppConstant.BASE_API_URL = backend.url
        // All the image bases share one path on the server.
        AppConstant.BASE_IMAGE_URL = backend.url + "images/"
        AppConstant.BASE_CAT_IMAGE_URL = backend.url + "images/"
        AppConstant.BASE_PRODUCT_IMAGE_URL = backend.url + "images/"
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs [block] while the stand-in is down, so that requests fail as on a lost connection. */
    fun whileBackendDown(block: () -> Unit) {
        backend.stop()
        try {
            block()
        } finally {
            backend.start()
            // The URLs are read again from backend.url after the restart instead of keeping the
            // old values.
            pointAtBackend()
        }
    }

    /** Runs [block] while every reply is a picture instead of JSON. */
    fun whileRepliesGarbled(block: () -> Unit) {
        // Only the API URL moves here; pointAtBackend afterwards resets all four.
        AppConstant.BASE_API_URL = backend.url + "images/logo.png"
        try {
            block()
        } finally {
            pointAtBackend()
        }
    }

    /** Runs [block] while the device has no connection. */
    @Suppress("DEPRECATION")
    fun whileOffline(block: () -> Unit) {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current value is saved first so that finally restores exactly it; while it is null,
        // ConnectionDetector.isConnected returns false.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setActiveNetworkInfo(null)
        try {
            block()
        } finally {
            cm.setActiveNetworkInfo(network)
        }
    }

    /** Stores a member in the preferences as a sign-in does. */
    fun signIn(memberId: String = "LKM100001") {
        // An unknown member id makes the !! throw. commit writes synchronously, so a screen
        // launched next reads the stored member.
        val member = backend.member(memberId)!!
        app.getSharedPreferences(AppConstant.PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(AppConstant.USER_ID, member.id)
            .putString(AppConstant.MOBILE, member.mobile)
            .putString(AppConstant.PASSWORD, member.password)
            .putString(AppConstant.NAME, member.name)
            .putString(AppConstant.EMAIL, member.email)
            .putString(AppConstant.PACKAGE_ID, member.packageId)
            .commit()
    }

    /** The device's first address that is not a loopback one, as the sign-in screens report it. */
    fun localAddress(): String = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }.firstOrNull { !it.isLoopbackAddress }?.hostAddress ?: ""

    /**
     * Null when the key was never stored.
     */
    fun pref(key: String): String? =
        app.getSharedPreferences(AppConstant.PREF_NAME, Context.MODE_PRIVATE).getString(key, null)

    fun <T : Activity> launch(type: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(app, type)
        for ((key, value) in extras) {
            // Only String, Double and Int values become extras; values of other types are not
            // added.
            when (value) {
                is String -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
            }
        }
        // setup runs the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Taps a button of the home screen and starts the screen it opens. */
    fun <T : BaseActivity> openFromMain(button: Int, type: Class<T>): T {
        click(launch(MainActivity::class.java), button)
        // nextStarted takes the intent that the tap queued, and the new screen is built from that
        // intent.
        return Robolectric.buildActivity(type, nextStarted()).setup().get()
    }

    /** Lets the main looper and the background requests run until the condition holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each round advances the looper by 10 ms of virtual time, checks the condition, then
            // sleeps 10 ms of real time for background threads. The condition is tested before the
            // deadline, so a condition met in the last round still passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /** Waits until the backend has answered and the screen's progress bar is hidden again. */
    fun settle(activity: Activity) {
        val bar = activity.findViewById<View>(R.id.progressbar)
        Thread.sleep(20)
        // A screen without R.id.progressbar returns at once.
        waitUntil("reply") { bar == null || bar.visibility != View.VISIBLE }
    }

    /**
     * Null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The text of the snackbar the screen shows, if any. */
    fun snack(a: Activity) = a.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    fun waitForToast(text: String) = waitUntil("toast '$text'") { toast() == text }

    /**
     * Each call removes the intent it returns, so two calls give two different started activities,
     * or null.
     */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * Works for input fields too, since EditText is a TextView.
     */
    fun type(activity: Activity, id: Int, value: String) = activity.findViewById<TextView>(id).setText(value)

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
    }

    /** Lays the list out and returns the view of row i. */
    fun row(rv: RecyclerView, i: Int): View {
        // A fixed 1080x1920 pixel layout creates holders only for the rows that fit; for a row
        // outside it, the !! throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each spinner entry as its toString text, in adapter order.
     */
    fun items(a: Activity, id: Int) = a.findViewById<Spinner>(id).adapter.let { ad -> (0 until ad.count).map { "${ad.getItem(it)}" } }

    /** Selects an item once, as a user does (a plain setSelection reports it twice under Robolectric). */
    fun select(a: Activity, id: Int, pos: Int) {
        a.findViewById<Spinner>(id).setSelection(pos, false)
        // Waits until the spinner reports the new position.
        waitUntil("selection") { a.findViewById<Spinner>(id).selectedItemPosition == pos }
    }

    fun submitFor(a: Activity, message: String) {
        // Reads the latest toast right after the click, so it only fits messages the click handler
        // shows synchronously; replies from the server need waitForToast.
        click(a, R.id.tv_submit)
        assertEquals(message, toast())
    }
}
