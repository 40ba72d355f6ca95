/*
 * Registers the current user as the last sign-up step, adding the device location when fine
 * location permission is granted. getMessage starts registerUser. If the permission is missing,
 * checkLocationPermission asks for it, and onRequestPermissionsResult starts registration again
 * either way. getLocation writes latitude and longitude onto User.current and then runs its
 * callback, which posts the user to the register endpoint. A successful response stores the token,
 * uploads any pending avatar and opens SplashActivity. Failures show error dialogs, with a retry
 * or with the server's field messages.
 */
package nl.dalvemex.android.fragments.register

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.JsonObject

import nl.dalvemex.android.R
import nl.dalvemex.android.activities.SplashActivity
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.RegisterResponse
import nl.dalvemex.android.extensions.showErrorDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LocationRegisterFragment : RegisterStepFragment() {

    /**
     * Marks this fragment's permission request so onRequestPermissionsResult can tell its answer
     * apart; any other request code is passed on to super.
     */
    private val locationPermissionRequest: Int = 3762
    /**
     * Both clients are set in onViewCreated and read by getLocation, so calling getLocation before
     * the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationManager: LocationManager

    override fun getButtonText(): String = "Locatietoegang"

    override fun getMessage(): String? {
        // Without the permission, registerUser asks for it first and the answer registers, without
        // location when it is denied. Building the message therefore also starts registration.
        registerUser()

        return super.getMessage()
    }

    private fun getLocation(callback: () -> Unit) {

        // The permission was asked for before registration started, so it is not asked again.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.invoke()
            return
        }

        // Both branches continue registration. A null location leaves User.current's coordinates
        // unchanged. A fix at 52.37, 4.89 sets lat 52.37 and lng 4.89 before the user is sent.
        val onLocation = { location: Location? ->
            if (location != null) {
                User.current?.lat = location.latitude
                User.current?.lng = location.longitude
                callback.invoke()
            } else {
                callback.invoke()
            }
        }

        // Falls back to the GPS provider when the network provider is disabled
        locationManager.requestSingleUpdate(
            LocationManager.NETWORK_PROVIDER,
            object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    onLocation.invoke(location)
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

                }

                override fun onProviderEnabled(provider: String?) {

                }

                override fun onProviderDisabled(provider: String?) {

                    locationManager.requestSingleUpdate(
                        LocationManager.GPS_PROVIDER,
                        object : LocationListener {
                            override fun onLocationChanged(location: Location) {
                                onLocation.invoke(location)
                            }

                            override fun onStatusChanged(
                                provider: String?,
                                status: Int,
                                extras: Bundle?
                            ) {

                            }

                            override fun onProviderEnabled(provider: String?) {

                            }

                            // When GPS is disabled as well, registration continues without a fresh
                            // fix.
                            override fun onProviderDisabled(provider: String?) {
                                callback.invoke()
                            }
                        },
                        Looper.getMainLooper()
                    )
                }
            },
            Looper.getMainLooper()
        )

        // Reads the cached last fix at the same time. On success it only overwrites the
        // coordinates and never runs callback, so registration moves on only through the
        // LocationManager listeners above.
        fusedLocationClient
            .lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    User.current?.lat = location.latitude
                    User.current?.lng = location.longitude
                }
            }
            .addOnFailureListener {

            }
            .addOnCanceledListener {

            }
    }

    /**
     * With forceWithoutPermission true the permission check is skipped, which is how a denial
     * still registers, without location. Otherwise the call returns early while a request is
     * pending, and onRequestPermissionsResult calls it again.
     */
    private fun registerUser(forceWithoutPermission: Boolean = false) {
        if (!forceWithoutPermission && !checkLocationPermission()) return
        // This context is the one openNext later uses to start SplashActivity.
        val context = this.context!!

        // The loading dialog is shown before the location lookup, so it covers both the fix and
        // the request. onFailure and the end of onResponse dismiss it.
        val dialog = MaterialDialog(context).customView(R.layout.dialog_loading_register)
        dialog.show()

        getLocation {
            val userService = DalvemexApi.nonAuthService.create(UserService::class.java)
            // The user is sent only from getLocation's callback, so any coordinates found are
            // included. User.current must have been set by an earlier step, or this throws.
            userService.registerUser(User.current!!).enqueue(object : Callback<RegisterResponse> {
                override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                    dialog.dismiss()
                    // The fragment's current context is null once it is detached, and then no
                    // dialog appears. Retry runs the whole flow again, including the permission
                    // check and the location lookup.
                    this@LocationRegisterFragment.context?.let {
                        it.showErrorDialog(
                            title = "Kan niet registeren",
                            message = "Controleer je internetverbinding en probeer het later opnieuw.",
                            onRetry = { registerUser() }
                        )
                    }
                }

                override fun onResponse(
                    call: Call<RegisterResponse>,
                    response: Response<RegisterResponse>
                ) {
                    // Read before branching because string() consumes the response stream.
                    val errorBody = response.errorBody()?.string()

                    if (response.isSuccessful) {
                        // A successful response without a token neither stores anything nor
                        // navigates. Only the errors check below can then show something.
                        if (response.body()?.accessToken != null) {
                            User.setToken(
                                response.body()?.accessToken,
                                response.body()?.expiresIn
                            )

                            // This uses the context captured when registration started, so it
                            // still opens once the fragment has been detached.
                            val openNext = {
                                val intent =
                                    Intent(context, SplashActivity::class.java)
                                context.startActivity(intent)
                            }

                            // The avatar is uploaded after the token has been stored.
                            if (User.current?.tempAvatarFile != null) {
                                val avatarFile = User.current?.tempAvatarFile!!
                                // The next screen opens once the upload calls back, whether or not
                                // ids came back. Only the first id becomes the avatar: ids [41,
                                // 42] set avatar 41, while null or empty ids leave it unchanged.
                                DalvemexApi.uploadImage(
                                    avatarFile,
                                    0
                                ) { imageIds, _ ->
                                    if (imageIds != null) {
                                        if (imageIds.size > 0) {
                                            User.current?.avatar = imageIds.first()
                                        }
                                    }

                                    openNext.invoke()
                                }

                            } else {
                                openNext.invoke()
                            }
                        }

                        // This check is separate from the token check, so a body holding both a
                        // token and errors opens the next screen and also shows this dialog.
                        if (response.body()?.errors != null) {
                            this@LocationRegisterFragment.context?.let {
                                it.showErrorDialog(
                                    title = "Kan niet registeren",
                                    message = "Er is een onbekende fout opgetreden tijdens het inloggen, probeer het later opnieuw.",
                                    onRetry = { registerUser() }
                                )
                            }
                        }
                    } else {
                        if (errorBody != null) {
                            val gson = Gson()

                            // This expects a JSON object whose "errors" object maps fields to
                            // string arrays. Only the first message of each field is kept. For
                            // example, {"errors":{"email":["taken"],"name":["required"]}} becomes
                            // "taken,required". Any other body, such as an error page, gives no
                            // errors and no dialog.
                            val errorsJson: JsonObject? = runCatching {
                                gson.fromJson(
                                    errorBody,
                                    JsonObject::class.java
                                ).getAsJsonObject("errors")
                            }.getOrNull()

                            // If any field's value is not a non-empty array of strings, the whole
                            // list becomes null, and the dialog below then shows without a
                            // message.
                            val errors: List<String>? = runCatching {
                                errorsJson?.keySet()?.map {
                                    errorsJson[it].asJsonArray[0].asString
                                }
                            }.getOrNull()

                            // Whether the dialog appears depends on errorsJson, not on errors.
                            if(errorsJson != null) {
                                this@LocationRegisterFragment.context?.let {
                                    it.showErrorDialog(
                                        title = "Kan niet registeren",
                                        message = errors?.joinToString(",")
                                    )
                                }
                            }
                        }
                    }

                    // Runs on every response path. When there is an avatar, navigation may still
                    // be waiting for the upload at this point.
                    dialog.dismiss()
                }
            })
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request and
     * returns false, so registerUser stops. When Android says a rationale should be shown, an
     * explanatory dialog comes first. Registration resumes in onRequestPermissionsResult.
     */
    private fun checkLocationPermission(): Boolean {
        var isPermissionGranted = false
        val context = this.context!!

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this.activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                MaterialDialog(this.context!!)
                    .title(null, "Mag Dalvemex weten waar jij bent?")
                    .message(
                        null,
                        "Alleen op die manier kan jij mensen in jouw omgeving ontmoeten!"
                    )
                    .positiveButton(null, "Ok", {
                        // Asked through the fragment, so the answer reaches onRequestPermissionsResult.
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            locationPermissionRequest
                        )
                    })
                    .show()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationPermissionRequest
                )
            }
        } else {
            isPermissionGranted = true
        }

        return isPermissionGranted
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == locationPermissionRequest) {
            // An empty result means the request was interrupted. It is handled like a denial, so
            // registration still runs, without location.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                registerUser(true)
            } else {
                val context = this.context!!

                // Checking again means registerUser's own check passes and no new request is made.
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    registerUser()
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(view.context)
        locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_register_location, container, false)
}
