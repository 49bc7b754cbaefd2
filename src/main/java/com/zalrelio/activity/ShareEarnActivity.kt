/*
 * Shows an invite screen whose referral code is the saved user id. The invite button opens a share
 * chooser with plain text that contains that code and a store link carrying it as the referrer.
 */
package com.zalrelio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.zalrelio.R
import com.zalrelio.util.AppConstant
import kotlinx.android.synthetic.main.activity_share_earn.*

class ShareEarnActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_earn)
        setHeader("Invite")
        val progressbar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressbar)

        val userId = getFromPrefs(AppConstant.USER_ID)

        tv_refer_code.setText("You can earn rewards by referring your friends to ${getString(R.string.app_name)} . Send them your referral code ${userId}")

        // The share text and the chooser title both embed userId, so the stored id also serves as
        // the code the friend enters.
        btn_invite.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.setType("text/plain")
                    intent.putExtra(Intent.EXTRA_SUBJECT, "My application name")
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        "" + "\n" + "Join me on ${getString(R.string.app_name)} . Enter my code $userId to earn rs. 1000 daily." + "\n" + "\n" +
                                "https://play.google.com/store/apps/details?id=com.zalrelio&referrer=${userId}" + "\n" + "\n"
                    )
                    startActivity(
                        Intent.createChooser(
                            intent,
                            "Join me on ${getString(R.string.app_name)} Enter my code $userId to earn rs. 1000 daily."
                        )

                    )

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })

    }

    // No request is sent from this screen, so both callbacks do nothing.
    override fun onResponseHandler(response: String, requestCode: Int) {

    }

    override fun onErrorHandler(err: Throwable) {

    }

}
