/*
 * Signs a user in with email and password through the client that sends no authorization. A
 * response carrying an access token is stored with User.setToken and control moves on to the
 * splash activity. A 401 is reported as wrong credentials, and any other failure shows an error
 * with a retry action that repeats the login.
 */
package nl.dalvemex.android.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.AccessTokenResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            login()
        }

        findViewById<TextView>(R.id.forgotButton).setOnClickListener {
            val intent = Intent(this, ForgotPasswordActivity::class.java)
            // The forgot-password screen receives whatever is typed in the email field, which may
            // be empty.
            intent.putExtra("email", findViewById<EditText>(R.id.emailField).text.toString())
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.loginBackButton).setOnClickListener {
            finish()
        }
    }

    fun login() {
        val loadingDialog: MaterialDialog = showLoadingDialog("Inloggen")

        // Login uses the client without authorization, since no token exists yet.
        // The fields are read when the call is made, so a retry sends their current contents.
        DalvemexApi.nonAuthService.create(UserService::class.java)
                .login(findViewById<EditText>(R.id.emailField).text.toString(), findViewById<EditText>(R.id.passwordField).text.toString())
                .enqueue(object: Callback<AccessTokenResponse> {
            // The loading dialog is closed before the error dialog opens; a retry calls login()
            // again, which opens a new loading dialog.
            override fun onFailure(call: Call<AccessTokenResponse>, t: Throwable) {
                loadingDialog.dismiss()
                showErrorDialog(message = "Er kan niet worden ingelogd, probeer het later opnieuw.") {
                    login()
                }
            }

            override fun onResponse(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>) {
                loadingDialog.dismiss()
                // A successful status whose body has no access token is treated as a general
                // failure and reaches the last branch.
                if (response.isSuccessful && response.body()?.accessToken != null) {
                    User.setToken(response.body()?.accessToken, response.body()?.expiresIn)
                    // The splash activity is started with the application context, and this method
                    // does not finish the login activity.
                    startActivity(Intent(applicationContext, SplashActivity::class.java))
                } else if(response.code() == 401) {
                    // Unlike the other errors, no retry action is passed here; the user edits the
                    // fields and taps login again.
                    showErrorDialog(message = "De inloggegevens zijn incorrect, check ze en probeer het opnieuw.")
                } else {
                    showErrorDialog(message = "Er kan niet worden ingelogd, probeer het later opnieuw.")
                }
            }
        })
    }
}
