/*
 * Starts registration in two ways: the gender buttons fill the shared User.current and open the
 * registration stepper, while the Facebook button runs a chain of asynchronous steps. That chain
 * goes from the Facebook permission login, through the callback fed by onActivityResult, then a
 * Graph "me" request, then the backend facebookLogin call. If the backend accepts the token, the
 * app token is stored and the profile is loaded before MainActivity opens in a new task. A 404
 * means no account exists, so the Facebook profile is copied into User.current for registration.
 * loadingDialog is shared across these steps, and each failure shows a dialog whose retry repeats
 * the failed step.
 */
package nl.dalvemex.android.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.text.SimpleDateFormat
import java.util.Locale
import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.FacebookLoginBody
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.FacebookLoginResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterStartActivity : AppCompatActivity() {
    /**
     * Created in onCreate and then used by both the Facebook callback registration and
     * onActivityResult, so it must exist before either runs.
     */
    lateinit var callbackManager: CallbackManager

    /**
     * Kept as a field so the asynchronous callbacks can dismiss it. It is replaced each time
     * registerFacebookCallback runs.
     */
    var loadingDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register_start)

        // Make sure there is a user object to collect the registration data in
        if (User.current == null) {
            User.current = User()
        }

        findViewById<Button>(R.id.registerGenderMenButton).setOnClickListener {
            // 1 and 2 are the gender codes also used for Facebook data.
            User.current?.gender = 1
            openNextScreen()
        }

        findViewById<Button>(R.id.registerGenderWomenButton).setOnClickListener {
            User.current?.gender = 2
            openNextScreen()
        }

        findViewById<TextView>(R.id.loginbutton).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        callbackManager = CallbackManager.Factory.create()

        val loginButton = findViewById<Button>(R.id.facebookLoginButton)
        loginButton.setOnClickListener {
            facebookLogin()
        }

        findViewById<TextView>(R.id.privacyText).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://dating-app.example/privacy/"))
            startActivity(intent)
        }

        findViewById<TextView>(R.id.termsText).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://dating-app.example/voorwaarden/")
            )
            startActivity(intent)
        }

    }

    /**
     * The callback is registered after the login screen is launched. The result arrives later
     * through onActivityResult, by which time the callback is in place.
     */
    private fun facebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(
            this,
            listOf("email", "user_gender", "user_birthday")
        )

        registerFacebookCallback()
    }

    private fun registerFacebookCallback() {
        loadingDialog = showLoadingDialog()
        LoginManager.getInstance().registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    handleFacebookLoginResult(result)
                }

                override fun onCancel() {
                    loadingDialog?.dismiss()
                }

                override fun onError(error: FacebookException) {
                    facebookLoginError()
                }
            }
        )
    }

    /**
     * Passes the Facebook login result to callbackManager, which calls onSuccess, onCancel or
     * onError. Without this call none of the three would fire.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleFacebookLoginResult(result: LoginResult) {
        // Uses the SDK's current token rather than the one in result; an expired or missing token
        // goes straight to the Facebook error dialog.
        val accessToken = AccessToken.getCurrentAccessToken()

        if (accessToken != null && !accessToken.isExpired) {
            val request = GraphRequest.newMeRequest(accessToken) { userJson, response ->
                loginWithFacebook(userJson, response)
            }
            val parameters = Bundle()
            // Limits the Graph response to these keys; handleFacebookCreate reads them from
            // userJson.
            parameters.putString("fields", "id,first_name,email,gender,birthday")
            request.parameters = parameters
            request.executeAsync()
        } else {
            facebookLoginError()
        }
    }

    private fun loginWithFacebook(userJson: JSONObject?, graphResponse: GraphResponse?) {
        // Uses the non-authenticated service because no app token exists yet. The Facebook token
        // is exchanged for one here.
        DalvemexApi.nonAuthService.create(UserService::class.java)
            .facebookLogin(FacebookLoginBody(AccessToken.getCurrentAccessToken().token))
            .enqueue(object : Callback<FacebookLoginResponse> {
                override fun onFailure(call: Call<FacebookLoginResponse>, t: Throwable) {
                    facebookLoginError()
                }

                override fun onResponse(
                    call: Call<FacebookLoginResponse>,
                    response: Response<FacebookLoginResponse>
                ) {
                    if (response.isSuccessful) {
                        // Stores the app token before loadUserDetail, which fetches the profile
                        // through DalvemexApi.service.
                        response.body()?.let {
                            User.setToken(
                                it.accessToken,
                                it.expiresIn
                            )
                            loadUserDetail()
                        }
                        return
                    }

                    // A 404 is treated as "no account for this Facebook user" and switches to
                    // registration. Every other non-success code shows the Facebook error dialog.
                    if (response.code() == 404) {
                        handleFacebookCreate(userJson, graphResponse)
                        return
                    }

                    facebookLoginError()
                }
            })
    }

    private fun handleFacebookCreate(userJson: JSONObject?, graphResponse: GraphResponse?) {
        if (User.current == null) {
            User.current = User()
        }
        User.current?.facebookAccessToken = AccessToken.getCurrentAccessToken().token

        Log.d("RegisterStartActivity", userJson.toString())
        // With a null userJson, name and email become null.
        User.current?.name = userJson?.getString("first_name")
        User.current?.email = userJson?.getString("email")
        if (userJson != null && userJson.has("gender")) {
            // "male" maps to 1. Any other gender string maps to 2, matching the button codes.
            User.current?.gender =
                if (userJson.getString("gender") == "male") 1 else 2
        }
        if (userJson != null && userJson.has("birthday")) {
            // Facebook birthdays use month/day/year, so "03/14/1990" parses to 14 March 1990. A
            // fixed US locale keeps the parsing independent of the device language.
            val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
            User.current?.dateOfBirth = dateFormat.parse(userJson.getString("birthday"))
        }

        userJson?.getString("id")?.let {
            // Only set when User.current already has an avatar object, because of the safe call.
            User.current?.avatar?.imageUrl = "https://graph.facebook.com/$it/picture?width=720"
        }

        loadingDialog?.dismiss()
        val openRegister = {
            startActivity(
                Intent(
                    applicationContext,
                    RegisterStepperContainerActivity::class.java
                )
            )
        }
        // Gender is still null only if neither Facebook nor an earlier button press supplied it,
        // so the user picks one before the stepper opens.
        if (User.current?.gender == null) {
            MaterialDialog(this).show {
                title(text = "Kies je geslacht")
                listItems(items = listOf("Man", "Vrouw"), waitForPositiveButton = false) { _, index, _ ->
                    this.dismiss()
                    // The list index 0 ("Man") becomes 1 and index 1 ("Vrouw") becomes 2, the same
                    // codes the buttons use.
                    User.current?.gender = index + 1
                    openRegister()
                }
                cancelOnTouchOutside(false)
                // Cancelling leaves the user on this screen, with the Facebook data already stored
                // in User.current.
                negativeButton(text = "Annuleren") {
                    it.dismiss()
                }
            }
        } else {
            openRegister()
        }
    }

    private fun loadUserDetail() {
        // In the shown code this is only reached after User.setToken, either directly or through
        // the retry in loginError.
        DalvemexApi.service
            .create(UserService::class.java)
            .getUser()
            .enqueue(object : Callback<User> {
                override fun onFailure(call: Call<User>, t: Throwable) {
                    loginError()
                }

                override fun onResponse(call: Call<User>, response: Response<User>) {
                    if (!response.isSuccessful) {
                        loginError()
                        return
                    }

                    // Replaces the registration-in-progress User with the server's copy of the
                    // account.
                    User.current = response.body()

                    // Begin the MainActivity
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    // Clearing the task means pressing back from MainActivity does not return to
                    // these login screens.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            })
    }

    private fun facebookLoginError() {
        loadingDialog?.dismiss()
        // The retry restarts the whole Facebook flow, including a new loading dialog and callback
        // registration.
        this.showErrorDialog(message = "Het inloggen met Facebook is mislukt, probeer het later opnieuw.") {
            facebookLogin()
        }
    }

    private fun loginError() {
        loadingDialog?.dismiss()
        // The retry repeats only the user fetch, since the app token is already stored.
        this.showErrorDialog(message = "Het inloggen is mislukt, probeer het later opnieuw.") {
            loadUserDetail()
        }
    }

    private fun openNextScreen() {
        // The stepper reads the gender set on User.current by the button handlers.
        startActivity(Intent(this, RegisterStepperContainerActivity::class.java))
    }
}
