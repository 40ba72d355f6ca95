/*
 * Shows a settings screen where the user edits match filters (age range, maximum distance,
 * preferred churches) and notification switches, and links out to logout, sharing, help pages and
 * account removal. On view creation the filter and notification values of `User.current` are
 * copied into `tempUser`, and the widgets are set from that copy. Slider and picker listeners
 * change only `tempUser`, then call `setFields` to redraw the labels. On save, `tempUser` is
 * compared with `User.current`. Only the groups that differ are sent, and they are copied back
 * after the server accepts them.
 */
package nl.dalvemex.android.fragments.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import io.apptik.widget.MultiSlider
import nl.dalvemex.android.R
import nl.dalvemex.android.activities.FilterActivity
import nl.dalvemex.android.activities.HeaderActivity
import nl.dalvemex.android.activities.RemoveAccountDialogActivity
import nl.dalvemex.android.activities.SplashActivity
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.SuccessResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import nl.dalvemex.android.extensions.showMultiChurchPicker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsFragment : Fragment() {

    /**
     * Working copy of the editable fields, so unsaved edits never touch `User.current` and can be
     * compared against it in `saveUser`.
     */
    var tempUser: User? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the filter and notification fields are copied. The notification flags fall back to
        // 1 (on) when there is no current user.
        tempUser = User()
        tempUser?.minimumAge = User.current?.minimumAge
        tempUser?.maximumAge = User.current?.maximumAge
        tempUser?.maximumDistance = User.current?.maximumDistance
        tempUser?.preferredChurches = User.current?.preferredChurches
        tempUser?.emailNotifications = User.current?.emailNotifications ?: 1
        tempUser?.pushNotifications = User.current?.pushNotifications ?: 1

        // The save and back buttons belong to the host activity's header, so they are wired only
        // when the host is a `HeaderActivity`.
        if (activity is HeaderActivity) {
            activity?.findViewById<TextView>(R.id.headerSaveButton)?.setOnClickListener {
                saveUser()
            }

            activity?.findViewById<TextView>(R.id.headerBackButton)?.setOnClickListener {
                activity?.finish()
            }
        }

        // Bounds are set before the thumbs are given the stored ages further down.
        requireView().findViewById<MultiSlider>(R.id.ageSlider).setMin(FilterActivity.minAge)
        requireView().findViewById<MultiSlider>(R.id.ageSlider).setMax(FilterActivity.maxAge)

        // A switch is on only when the flag is exactly 1; null or any other value shows it off.
        requireView().findViewById<Switch>(R.id.emailSwitch).isChecked =
                tempUser?.emailNotifications == 1

        requireView().findViewById<Switch>(R.id.pushSwitch).isChecked =
                tempUser?.pushNotifications == 1

        // Logout clears the stored token and current user only when sign-out succeeds, then opens
        // the splash screen. On error the session is kept and the message is shown.
        requireView().findViewById<TextView>(R.id.logoutButton).setOnClickListener {
            val dialog = if (context != null) context!!.showLoadingDialog("Uitloggen") else null
            DalvemexApi.signOut {error ->
                dialog?.dismiss()

                if (error != null) {
                    if (context != null) context!!.showErrorDialog(message = error)
                }
                else {
                    User.accessToken = null
                    User.current = null
                    startActivity(Intent(context, SplashActivity::class.java))
                }
            }
        }

        // The distance slider runs from 0 to 100 and maps onto 0 to 500 km
        requireView().findViewById<MultiSlider>(R.id.distanceSlider).setOnThumbValueChangeListener { _, _, _, value ->
            tempUser?.maximumDistance = (value / 100.0 * FilterActivity.maxDistance).toInt()
            setFields()
        }

        // Thumb 0 is the lower age and thumb 1 the upper age. Other indices are ignored.
        requireView().findViewById<MultiSlider>(R.id.ageSlider).setOnThumbValueChangeListener { _, _, thumbIndex, value ->
            when (thumbIndex) {
                0 -> tempUser?.minimumAge = value
                1 -> tempUser?.maximumAge = value
            }

            setFields()
        }

        // This is the inverse of the listener mapping above. Both directions truncate with
        // `toInt`, so a round trip can lose precision: with a maximum of 500, a distance of 123
        // gives thumb 24, which maps back to 120.
        if (tempUser?.maximumDistance != null) {
            requireView().findViewById<MultiSlider>(R.id.distanceSlider).getThumb(0).value = (tempUser!!.maximumDistance!!.toDouble() / FilterActivity.maxDistance * 100.0).toInt()
        }

        // The thumbs are set only when both ages are known; otherwise the slider keeps its
        // defaults.
        if (tempUser?.minimumAge != null && tempUser?.maximumAge != null) {
            requireView().findViewById<MultiSlider>(R.id.ageSlider).getThumb(0).value = tempUser!!.minimumAge!!
            requireView().findViewById<MultiSlider>(R.id.ageSlider).getThumb(1).value = tempUser!!.maximumAge!!
        }

        requireView().findViewById<TextView>(R.id.churchFilterButton).setOnClickListener {
            // The picker starts from the current selection, or an empty list. A null result leaves
            // the selection unchanged. The labels are refreshed in both callbacks.
            if (activity != null) activity!!.showMultiChurchPicker({ churches ->
                if (churches != null) tempUser?.preferredChurches = churches
                setFields()
            }, tempUser?.preferredChurches ?: listOf()) {
                setFields()
            }
        }

        // Hands a plain-text message to whatever app the user picks through the system share
        // sheet.
        requireView().findViewById<TextView>(R.id.shareButton).setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Ik gebruik de Dalvemex app, jij kan hem hier ook downloaden: https://datingapp.example/")
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

        requireView().findViewById<TextView>(R.id.helpButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.datingapp.example/veelgestelde-vragen")))
        }

        requireView().findViewById<TextView>(R.id.termsButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.datingapp.example/voorwaarden")))
        }

        requireView().findViewById<TextView>(R.id.privacyButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.datingapp.example/privacy")))
        }

        // The removal dialog activity is opened with a fade instead of the default transition.
        requireView().findViewById<TextView>(R.id.removeAccountButton).setOnClickListener {
            startActivity(Intent(activity, RemoveAccountDialogActivity::class.java))
            activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        requireView().findViewById<TextView>(R.id.dalvemexAppVersion).text =
                "Dalvemex versie 2.0.5"

        setFields()
    }

    /**
     * Sends up to two independent requests: filters if any of the four filter fields changed, and
     * settings if a notification flag changed. `numLoading` counts the requests in flight. The
     * first one opens the single loading dialog, and every callback decrements the count, so the
     * dialog is dismissed and the activity finished only by the last request. If nothing changed,
     * the activity closes at once.
     */
    fun saveUser() {
        // Number of save requests still running; the activity closes once none are pending
        var numLoading = 0
        var dialog: MaterialDialog? = null

        if (User.current?.minimumAge != tempUser?.minimumAge || User.current?.maximumAge != tempUser?.maximumAge || User.current?.maximumDistance != tempUser?.maximumDistance || User.current?.preferredChurches != tempUser?.preferredChurches) {
            // Only the first request to start opens the loading dialog; later ones share it.
            if (numLoading == 0) {
                dialog = if (context != null) context!!.showLoadingDialog("Opslaan") else null
            }

            numLoading++

            DalvemexApi.service.create(UserService::class.java).saveFilters(tempUser!!).enqueue(object : Callback<SuccessResponse> {
                override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                    numLoading--
                    if (numLoading == 0) dialog?.dismiss()
                    // The retry calls `saveUser` again. Because `User.current` was not updated,
                    // the comparison still finds the unsaved group and sends it again.
                    if (context != null) context!!.showErrorDialog(message = "Je instelingen kunnen niet worden geupdate") { saveUser() }
                }

                override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                    numLoading--
                    if (numLoading == 0) dialog?.dismiss()

                    if (response.isSuccessful) {
                        // Copying the accepted values back makes later comparisons treat them as
                        // saved.
                        User.current?.minimumAge = tempUser?.minimumAge
                        User.current?.maximumAge = tempUser?.maximumAge
                        User.current?.maximumDistance = tempUser?.maximumDistance
                        User.current?.preferredChurches = tempUser?.preferredChurches

                        // If the settings request is still pending, its own callback finishes the
                        // activity.
                        if (numLoading == 0) activity?.finish()
                    }
                    else {
                        if (context != null) context!!.showErrorDialog(message = "Je instelingen kunnen niet worden geupdate") { saveUser() }
                    }
                }
            })
        }

        // The switches are read only at save time, since they have no listeners that update
        // `tempUser`.
        tempUser?.emailNotifications = if (requireView().findViewById<Switch>(R.id.emailSwitch).isChecked) 1 else 0
        tempUser?.pushNotifications = if (requireView().findViewById<Switch>(R.id.pushSwitch).isChecked) 1 else 0

        if (tempUser?.emailNotifications != User.current?.emailNotifications || tempUser?.pushNotifications != User.current?.pushNotifications) {
            if (numLoading == 0) {
                // If a dialog is already open it is kept; the `else` branch also keeps it when
                // there is no context.
                dialog = if (context != null) context!!.showLoadingDialog("Opslaan") else dialog
            }

            numLoading++

            DalvemexApi.service.create(UserService::class.java).saveSettings(tempUser!!).enqueue(object : Callback<SuccessResponse> {
                override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                    numLoading--
                    if (numLoading == 0) dialog?.dismiss()
                    if (context != null) context!!.showErrorDialog(message = "Je instelingen kunnen niet worden geupdate") { saveUser() }
                }

                override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                    numLoading--
                    if (numLoading == 0) dialog?.dismiss()

                    if (response.isSuccessful) {
                        if (numLoading == 0) activity?.finish()
                        // The flags are copied back as in the filter callback, so a retry of the
                        // other request does not resend these settings.
                        User.current?.emailNotifications = tempUser?.emailNotifications ?: 1
                        User.current?.pushNotifications = tempUser?.pushNotifications ?: 1
                    }
                    else {
                        if (context != null) context!!.showErrorDialog(message = "Je instelingen kunnen niet worden geupdate") { saveUser() }
                    }
                }
            })
        }

        // Reached with zero only when neither group differed, so nothing needs saving and the
        // screen closes immediately.
        if (numLoading == 0) {
            activity?.finish()
        }
    }

    /**
     * Redraws the distance, age and church labels from `tempUser`. It is called after every edit
     * and once at the end of setup.
     */
    fun setFields() {
        requireView().findViewById<TextView>(R.id.distanceText).text = "${tempUser?.maximumDistance}km"
        requireView().findViewById<TextView>(R.id.ageText).text = "${tempUser?.minimumAge} - ${tempUser?.maximumAge}"

        if (tempUser != null) {
            // An empty or missing selection is shown as all churches.
            if ((tempUser?.preferredChurches?.size ?: 0) > 0) {
                // The selected church names are shown comma-separated, in list order.
                requireView().findViewById<TextView>(R.id.churchFilterButton).text = tempUser?.preferredChurches?.asSequence()?.map { it.name }?.joinToString(", ")
            }
            else {
                requireView().findViewById<TextView>(R.id.churchFilterButton).text = "Alle kerken"
            }
        }
    }

}
