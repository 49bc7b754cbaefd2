/*
 * Loads the company logo at startup and then routes the user onward. getCompanyLogo sends a
 * request through AppApiHelper as an Rx stream and keeps the subscription in disposables. The
 * success consumer stores and shows the logo, then calls navigateToHome, which picks the next
 * screen from stored prefs. Failures and offline starts show a Snackbar whose Retry action runs
 * the same request again. ForceUpdateAsync reads a version string from the store page off the main
 * thread and, back on the main thread, either shows an update dialog or calls navigateToHome.
 */
package com.zalrelio.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.view.View

import com.zalrelio.R
import com.zalrelio.pojo.CompanyDetailPojo
import com.zalrelio.util.AppConstant
import com.zalrelio.util.ConnectionDetector
import com.zalrelio.util.network.AppApiHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_splash.*

import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

class SplashActivity : BaseActivity() {
    /**
     * Left empty because this screen sends its request through the Rx subscription below rather
     * than through execute.
     */
    override fun onErrorHandler(err: Throwable) {
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Set up before getCompanyLogo, which calls showProgress and hideProgress.
        setupProgressBar(progressbar)
        getCompanyLogo()
    }

    /*LOGO*/
    fun getCompanyLogo() {
        // The only field is MethodName, and the string form of jMain is the request body passed to
        // AppApiHelper.
        val jMain = JSONObject()
        try {
            jMain.put("MethodName", "GetCompanyLogo")
            val request = HashMap<String, String>()
            request.put("Request", jMain.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (ConnectionDetector.isConnected(this)) {
            showProgress()
            // The subscription is held in the inherited disposables collection.
            disposables.add(
                AppApiHelper().getCompanyLogo(jMain.toString())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer<List<CompanyDetailPojo>> { companyLogoPojo: List<CompanyDetailPojo> ->
                        hideProgress()
                        // Only the first element is read. Status "0" leads to success. Any other
                        // status shows that element's errorDescription and leaves the user on this
                        // screen.
                        if (companyLogoPojo[0].status.equals("0")) {
                            // The logo is written to prefs under AppConstant.LOGO as well as shown
                            // in iv_logo.
                            saveIntoPrefs(AppConstant.LOGO, companyLogoPojo[0].companyLogo!!)
                            setImagedata(companyLogoPojo[0].companyLogo!!, iv_logo)
                            navigateToHome()
                        } else {
                            showToast(companyLogoPojo[0].errorDescription!!)
                        }
                    }
                        ,
                        Consumer<Throwable> { throwable: Throwable? ->
                            hideProgress()
                            println(throwable)
                            // LENGTH_INDEFINITE keeps the message up until the user acts. Retry
                            // calls getCompanyLogo again from the start, including the
                            // connectivity check.
                            Snackbar.make(cl_main, getString(R.string.request_failed), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Retry") { view: View? -> getCompanyLogo() }.show()
                        })
            )
        } else {
            // With no connection no request is made. The Snackbar only offers Retry.
            Snackbar.make(cl_main, getString(R.string.internet_failure), Snackbar.LENGTH_LONG)
                .setAction("Retry") { view: View? -> getCompanyLogo() }.show()
        }
    }

    fun forceUpdate() {
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // versionName of this package is the currentVersion that gets compared against the scraped
        // one.
        val appVersion = packageInfo!!.versionName
        ForceUpdateAsync(appVersion, this).execute()
    }

    /**
     * It is an inner class so it can call finish and navigateToHome on the enclosing activity.
     */
    @SuppressLint("StaticFieldLeak")
    inner class ForceUpdateAsync(
        private val currentVersion: String,
        val context: Context
    ) :
        AsyncTask<String, String, JSONObject>() {
        /**
         * Written in doInBackground and read in onPostExecute. It stays null when the page fetch
         * throws IOException.
         */
        private var latestVersion: String? = null

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: String): JSONObject {
            try {
                // Fetches the store details page for this package name with a 30-second timeout.
                // The text found at a fixed CSS path becomes latestVersion.
                val doc = Jsoup.connect(
                    "https://play.google.com/store/apps/details?id=" + context
                        .packageName + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                latestVersion = doc.select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                    .first().ownText()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The returned object is always empty; the result travels in latestVersion instead.
            return JSONObject()
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(jsonObject: JSONObject) {
            // A null latestVersion does nothing at all: no dialog and no navigation. The
            // comparison is plain case-insensitive text, so "1.2" against "1.2.0" counts as
            // different and leads to the dialog.
            if (latestVersion != null) {
                if (!currentVersion.equals(latestVersion, ignoreCase = true)) {
                    // If context is a LoginActivity, a version mismatch shows nothing.
                    if (context !is LoginActivity)
                        showForceUpdateDialog()
                } else {
                    navigateToHome()
                }
            }
            super.onPostExecute(jsonObject)
        }

        fun showForceUpdateDialog() {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setTitle("Update")
            // The dialog can't be cancelled, so the user must press one of the buttons, and both
            // buttons finish the activity.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setPositiveButton("UPDATE NOW") { dialog, id ->
                dialog.dismiss()
                // The market: URI opens the store app at this package's page.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.packageName)

                    )
                )
                finish()
            }
            alertDialogBuilder.setNegativeButton("REMIND ME LATER") { dialog, id ->
                dialog.dismiss()
                finish()
            }
            alertDialogBuilder
                .setMessage("A new version of the app is available! \nDo you want to update it now?")
            alertDialogBuilder.show()
        }
    }

    /**
     * Runs the routing after a 500 ms delay. If IS_FIRST_TIME_LAUNCH is false, it saves true and
     * opens WelcomeActivity. If it is true, a non-empty USER_ID opens MainActivity and an empty
     * one opens LoginActivity. finish takes this screen off the back stack.
     */
    fun navigateToHome() {
        Handler().postDelayed({
            val intent: Intent
            if (getBooleanFromPrefs(AppConstant.IS_FIRST_TIME_LAUNCH))

                if (!getFromPrefs(AppConstant.USER_ID).equals(""))
                    intent = Intent(this@SplashActivity, MainActivity::class.java)
                else
                    intent = Intent(this@SplashActivity, LoginActivity::class.java)
            else {
                saveBooleanIntoPrefs(AppConstant.IS_FIRST_TIME_LAUNCH, true)
                intent = Intent(this@SplashActivity, WelcomeActivity::class.java)
            }

            startActivity(intent)
            finish()
        }, 500)
    }
}
