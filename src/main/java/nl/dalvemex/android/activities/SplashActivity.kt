/*
 * Decides where the app starts: with no stored access token it opens the registration start,
 * otherwise it loads the user and opens the main screen. The launch intent's data is kept in
 * onCreate and passed on to the main activity. next is the single decision point, called at start,
 * after a rejected token and by the error dialog's retry, so each path re-checks the token before
 * acting.
 */
package nl.dalvemex.android.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.extensions.showErrorDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SplashActivity: AppCompatActivity() {

    /**
     * Holds the URI the app was launched with, so loadMainActivity can hand it on to MainActivity.
     */
    private var intentData: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        intentData = intent.data

        next()
    }

    private fun openRegisterPage() {
        // Make sure there is a user object to collect the registration data in
        if (User.current == null) {
            User.current = User()
        }

        startActivity(Intent(this, RegisterStartActivity::class.java))
        finish()
    }

    fun next() {
        if (User.accessToken == null) {
            openRegisterPage()
        } else {
            loadUser()
        }
    }

    private fun loadUser() {
        DalvemexApi.service.create(UserService::class.java).getUser().enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                // A rejected token means the user has to log in again, so registration starts. Any
                // other error status is shown like a network failure, with its retry.
                if (response.code() == 401) {
                    User.accessToken = null
                    // The token is now null, so next opens the registration page instead of
                    // loading again.
                    return next()
                }
                // A missing body, including on a 2xx reply, is handled as a failure with an
                // HttpException wrapped around the response.
                User.current = response.body() ?: return onFailure(call, HttpException(response))
                loadMainActivity()
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                // The stale user is cleared before the dialog; the retry goes through next, which
                // checks the token again.
                User.current = null

                this@SplashActivity.showErrorDialog("Oops, er is iets fout gegaan",
                        "De app kan niet worden geopend, check je internetverbinding en probeer het later opnieuw!") {
                    next()
                }
            }
        })
    }

    fun loadMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Together these flags make MainActivity the only activity in a fresh task, so back from
        // it does not return to this splash screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = intentData
        startActivity(intent)
    }
}
