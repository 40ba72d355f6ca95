/*
 * Asks the server to send a password reset email to an address the user types, optionally
 * prefilled from the launching intent's "email" extra. forgot reads the field, shows a loading
 * dialog and posts the address through nonAuthService. A body code of "success" shows the server's
 * message and closes the screen when that dialog is dismissed. Anything else shows an error whose
 * retry button calls forgot again, which re-reads the field.
 */
package nl.dalvemex.android.activities

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog

import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.response.SuccessResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_forget)

        intent.getStringExtra("email")?.let {
            findViewById<EditText>(R.id.emailField).setText(it)
        }

        findViewById<Button>(R.id.forgotButton).setOnClickListener {
            forgot()
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }
    }

    internal fun forgot() {
        // An empty field shows an error and returns from forgot itself, not just from the lambda,
        // so no request is made.
        val email = findViewById<EditText>(R.id.emailField).text.let {
            if (it.isEmpty()) {
                showErrorDialog(message = "Vul je email in")
                return
            } else {
                it.toString()
            }
        }

        val loadingDialog = showLoadingDialog()

        DalvemexApi.nonAuthService.create(UserService::class.java).forgotPassword(email).enqueue(object : Callback<SuccessResponse> {
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                loadingDialog.dismiss()
                this@ForgotPasswordActivity.showErrorDialog(message = "De email kan niet worden verzonden.") {
                    forgot()
                }
            }

            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                // Success needs both a 2xx status and a body code of "success"; a 2xx response
                // with any other code goes to the error branch.
                if (response.isSuccessful && response.body()?.code == "success") {
                    loadingDialog.dismiss()
                    MaterialDialog(this@ForgotPasswordActivity).message(text = response.body()?.message).positiveButton(text = "Sluiten") {
                        it.dismiss()
                        finish()
                    }.show()
                } else {
                    loadingDialog.dismiss()
                    // Uses the server's message when the body has one and falls back to fixed text
                    // otherwise, as on non-2xx responses, where body() is null.
                    this@ForgotPasswordActivity.showErrorDialog(message = response.body()?.message ?: "De reset email kan niet worden verzonden.") {
                        forgot()
                    }
                }
            }

        })
    }

}
