/*
 * Talks to the backend over HttpURLConnection and parses replies with Gson. post blocks, and it
 * throws on network failures or on any status other than 200. getCompanyLogo wraps post in an
 * Observable, so the request runs only on subscription, on the subscriber's scheduler, and
 * failures arrive as errors.
 */
package com.zalrelio.util.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrelio.pojo.CompanyDetailPojo
import com.zalrelio.util.AppConstant
import io.reactivex.Observable
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class AppApiHelper {

    /**
     * Posts the JSON request to the backend as the form field "Request" and returns the reply body.
     */
    fun post(request: String): String {
        val connection = URL(AppConstant.BASE_API_URL).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Closing the output stream before the status is read sends the whole form body.
            connection.outputStream.use { it.write(("Request=" + URLEncoder.encode(request, "UTF-8")).toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw java.io.IOException("HTTP " + connection.responseCode)
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs both on success and on every throw, releasing the connection.
            connection.disconnect()
        }
    }

    fun getCompanyLogo(request: String): Observable<List<CompanyDetailPojo>> {
        return Observable.fromCallable {
            // The TypeToken keeps the List element type for Gson; a reply that is not a JSON array
            // makes Gson throw.
            Gson().fromJson<List<CompanyDetailPojo>>(post(request), object : TypeToken<List<CompanyDetailPojo>>() {}.type)
        }
    }
}
