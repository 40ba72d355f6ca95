/*
 * Confirms and carries out account deletion: the remove button sends the delete request, back
 * simply closes, and contact opens a mail app. Deletion counts as done only on a confirmed
 * success, after which the session is cleared and the app restarts at the splash screen, which
 * then starts registration. Any other outcome shows an error dialog whose retry sends the whole
 * request again. Every way of closing goes through the overridden finish, so the screen always
 * fades out.
 */
package nl.dalvemex.android.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.dialog_remove_account.*
import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.SuccessResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RemoveAccountDialogActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_remove_account)

        removeAccountButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                removeAccount()
            }
        })

        backButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        contactButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@contact.example"))
                startActivity(intent)
            }
        })
    }

    /**
     * Each closing path gets the fade, including the back button and the close after a successful
     * deletion.
     */
    public override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    internal fun removeAccount() {
        // The loading dialog is dismissed first in both callbacks, so it never stays up over the
        // result.
        val dialog = showLoadingDialog("Account verwijderen")

        DalvemexApi.service.create(UserService::class.java).deleteAccount().enqueue(object: Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                dialog.dismiss()
                // Both an HTTP 2xx and a body code of "success" are required; a 2xx with any other
                // code shows the server's message in the error dialog.
                if (response.isSuccessful && response.body()?.code == "success") {
                    // With the token cleared, SplashActivity.next finds no token and opens the
                    // registration start.
                    User.current = null
                    User.accessToken = null
                    finish()
                    val intent = Intent(applicationContext, SplashActivity::class.java)
                    startActivity(intent)
                    return
                }

                // Retry calls removeAccount again, which shows a new loading dialog and sends a
                // fresh request.
                this@RemoveAccountDialogActivity.showErrorDialog(message = response.body()?.message ?: "Je account kan niet worden verwijderd", onRetry = {
                    removeAccount()
                })
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                dialog.dismiss()

                this@RemoveAccountDialogActivity.showErrorDialog(message = "Je account kan niet worden verwijderd", onRetry = {
                    removeAccount()
                })
            }
        })
    }

}
