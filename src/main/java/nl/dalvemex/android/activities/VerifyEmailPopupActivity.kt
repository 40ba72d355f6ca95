/*
 * Shows a screen that lets the user ask the server to resend the email verification mail. The send
 * button shows a loading dialog and queues an asynchronous Retrofit call to
 * UserService.resendEmailVerification. Both callbacks dismiss that dialog first. A failure shows
 * an error dialog, and a response with a message shows it in a dialog whose Ok button closes the
 * screen. Every way out goes through the overridden finish, so each close fades.
 */
package nl.dalvemex.android.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.dialog_verify_email.*
import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.response.SuccessResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyEmailPopupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_verify_email)

        sendMailButton.setOnClickListener {
            val dialog = showLoadingDialog()
            // A new service instance is created on each tap.
            val userService: UserService = DalvemexApi.service.create(UserService::class.java)

            userService
                .resendEmailVerification()
                .enqueue(object : Callback<SuccessResponse> {
                    override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                        dialog.dismiss()

                        this@VerifyEmailPopupActivity.showErrorDialog(
                            message = "De email kan niet worden verzonden."
                        )
                    }

                    override fun onResponse(
                        call: Call<SuccessResponse>,
                        response: Response<SuccessResponse>
                    ) {
                        dialog.dismiss()

                        // With no body or no message, nothing further is shown and the screen
                        // stays open.
                        if (response.body()?.message != null) {
                            MaterialDialog(this@VerifyEmailPopupActivity)
                                .message(text = response.body()?.message)
                                .positiveButton(text = "Ok") {
                                    finish()
                                }.show()
                        }
                    }
                })
        }
        backButton.setOnClickListener {
            finish()
        }
    }

    override fun finish() {
        super.finish()

        // Called after super.finish so the fade replaces the default exit transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
