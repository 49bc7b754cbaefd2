/*
 * Gives each screen one way to call the backend. A screen calls setupProgressBar in onCreate, then
 * execute with a JSON request string and a request code. AppApiHelper posts the request on an IO
 * thread, and the reply returns on the main thread to that screen's onResponseHandler with the
 * same code, so each screen picks its own replies by code. Calls and image loads are held in
 * disposables until onDestroy clears them. Preferences live in one private file,
 * AppConstant.PREF_NAME, which also holds the flags that record whether a permission was asked
 * for.
 */
package com.zalrelio.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.zalrelio.R
import com.zalrelio.util.AppConstant
import com.zalrelio.util.network.AppApiHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

import java.net.URL

/**
 * What every screen shares: the backend call, the progress bar, the header, messages and the
 * preferences.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Request code for refreshBalance. Screens need codes apart from it to tell its reply from
     * their own; the screens here use 1 and 1001.
     */
    val GET_BALANCE_REQUEST_CODE = 9999

    /**
     * Set by setupProgressBar. Reading it before that throws UninitializedPropertyAccessException,
     * and execute calls hideProgress on every reply, so any screen that calls execute must set it
     * first.
     */
    lateinit var progressBar: ProgressBar

    /** Cleared at onDestroy, so that no reply reaches a screen that has gone. */
    protected val disposables = CompositeDisposable()

    abstract fun onResponseHandler(response: String, requestCode: Int)

    abstract fun onErrorHandler(err: Throwable)

    override fun onDestroy() {
        // Disposes every pending call and image load, so their callbacks never touch the views of
        // a destroyed screen.
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Posts the request off the main thread; the reply comes back to onResponseHandler on the main
     * thread, and a failure, or an exception while a screen handles the reply, to onErrorHandler.
     */
    fun execute(request: String, requestCode: Int) {
        // hideProgress runs before the screen's handler on both paths, so a handler may show the
        // bar again for a follow-up request.
        disposables.add(
            Observable.fromCallable { AppApiHelper().post(request) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: String ->
                    hideProgress()
                    try {
                        onResponseHandler(response, requestCode)
                    } catch (e: Exception) {
                        onErrorHandler(e)
                    }
                }, { err: Throwable ->
                    hideProgress()
                    onErrorHandler(err)
                })
        )
    }

    /**
     * Asks for the signed-in member's balance; the reply reaches onResponseHandler under
     * GET_BALANCE_REQUEST_CODE.
     */
    fun refreshBalance() {
        // Builds MethodName GetBalance with the stored credentials. It does not show the progress
        // bar, but execute still hides it when the reply arrives.
        val jMain = JSONObject()
        try {
            jMain.put("MethodName", "GetBalance")
            jMain.put("UserID", getFromPrefs(AppConstant.USER_ID))
            jMain.put("Password", getFromPrefs(AppConstant.PASSWORD))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        execute(jMain.toString(), GET_BALANCE_REQUEST_CODE)
    }

    fun setupProgressBar(progressBar: ProgressBar) {
        this.progressBar = progressBar
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    fun setHeader(title: String) {
        // The ?. leaves a layout without R.id.header untitled instead of throwing.
        findViewById<TextView>(R.id.header)?.text = title
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun showSnack(message: String) {
        // android.R.id.content is the root of every activity's content, so this works whatever
        // layout a screen uses.
        Snackbar.make(findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    private fun getPrefs(): SharedPreferences = getSharedPreferences(AppConstant.PREF_NAME, Context.MODE_PRIVATE)

    fun saveIntoPrefs(key: String, value: String) {
        getPrefs().edit().putString(key, value).apply()
    }

    fun getFromPrefs(key: String): String {
        // A missing key gives AppConstant.DEFAULT_VALUE, and the elvis maps a stored null to it as
        // well, so callers always get a non-null String.
        return getPrefs().getString(key, AppConstant.DEFAULT_VALUE) ?: AppConstant.DEFAULT_VALUE
    }

    fun saveBooleanIntoPrefs(key: String, value: Boolean) {
        getPrefs().edit().putBoolean(key, value).apply()
    }

    fun getBooleanFromPrefs(key: String): Boolean {
        // A key that was never saved reads as false.
        return getPrefs().getBoolean(key, false)
    }

    /**
     * Loads the image at that address into the view.
     */
    fun setImagedata(url: String, imageView: ImageView) {
        // A failed load is only printed; the view keeps whatever it showed before, such as the
        // empty image an adapter's clear left.
        disposables.add(
            Observable.fromCallable { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap -> imageView.setImageBitmap(bitmap) }, { err -> println(err) })
        )
    }

    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A permission's flag reads true until something stores false. markAsAsked writes false into
     * the preferences it is given, so it changes this result only when given the
     * AppConstant.PREF_NAME file; clearMarkAsAsked writes true there again.
     */
    private fun shouldWeAsk(permission: String): Boolean = getPrefs().getBoolean(permission, true)

    /**
     * The permissions not granted yet that have not been asked for.
     */
    fun findUnAskedPermissions(wanted: List<String>): MutableList<String> {
        // For example, with CAMERA denied and never asked for and SMS granted, the list [CAMERA,
        // SMS] gives [CAMERA].
        return wanted.filter { !hasPermission(it) && shouldWeAsk(it) }.toMutableList()
    }

    /**
     * The permissions not granted although they were asked for.
     */
    fun findRejectedPermissions(wanted: List<String>): MutableList<String> {
        // Takes the denied permissions already marked as asked, so every denied permission lands
        // in exactly one of this list and findUnAskedPermissions.
        return wanted.filter { !hasPermission(it) && !shouldWeAsk(it) }.toMutableList()
    }

    fun markAsAsked(permission: String, sharedPreferences: SharedPreferences) {
        sharedPreferences.edit().putBoolean(permission, false).apply()
    }

    fun clearMarkAsAsked(permission: String) {
        getPrefs().edit().putBoolean(permission, true).apply()
    }

    /**
     * Tells that permissions were refused and offers the app's settings to grant them.
     */
    fun makePostRequestSnack(message: String, size: Int) {
        // The action opens this app's own page in system settings, addressed by a package: URI
        // built from packageName.
        Snackbar.make(findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_LONG)
            .setAction("SETTINGS") {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                startActivity(intent)
            }.show()
    }
}
