/*
 * A login form that checks the mobile number and password on the device and passes them to
 * OtpActivity. It makes no backend call itself, so both response handlers are empty. The checks
 * run in order and stop at the first failure, which shows a single toast.
 */
package com.zalrelio.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.zalrelio.R
import com.zalrelio.util.AppConstant

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setHeader("Login")
        setupProgressBar(progressbar)
        setListener()
    }

    private fun setListener() {
        btn_login.setOnClickListener {
            login()
        }

        tv_register.setOnClickListener {
            startActivity(Intent(this, RegisterPlatinumActivity::class.java))
        }
    }

    private fun login() {
        // The mobile number is trimmed and the password is not, so spaces around a password are
        // kept.
        val mobile = et_mobile.text.toString().trim()
        val password = et_password.text.toString()

        if (TextUtils.isEmpty(mobile)) {
            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR)
        } else if (mobile.length < 10) {
            showValidationMessage(AppConstant.INVALID_MOBILE_ERROR)
        } else if (TextUtils.isEmpty(password)) {
            showValidationMessage(AppConstant.EMPTY_PASSWORD_ERROR)
        } else {
            // OtpActivity asks for the OTP itself and signs the member in with it
            val intent = Intent(this, OtpActivity::class.java)
            // The mobile number and password travel as plain Intent extras, together with a From
            // value naming this screen.
            intent.putExtra("From", "LoginActivity")
            intent.putExtra("Mobile", mobile)
            intent.putExtra("Password", password)
            startActivity(intent)
        }
    }

    private fun showValidationMessage(errorCode: Int) {
        // Maps each AppConstant error code to its string resource; a code not listed shows
        // nothing.
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        } else if (errorCode == AppConstant.EMPTY_MOBILE_ERROR) {
            showToast(getString(R.string.empty_mobile_error_message))
        } else if (errorCode == AppConstant.INVALID_MOBILE_ERROR) {
            showToast(getString(R.string.invalid_mobile_error_message))
        } else if (errorCode == AppConstant.EMPTY_PASSWORD_ERROR) {
            showToast(getString(R.string.empty_password_error_message))
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
    }

    override fun onErrorHandler(err: Throwable) {
    }
}
