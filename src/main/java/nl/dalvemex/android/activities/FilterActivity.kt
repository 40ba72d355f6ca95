/*
 * Lets the user edit match filters (distance, age range, preferred churches) directly on
 * User.current and then upload them. Slider and picker callbacks write each change onto the shared
 * user object and call setFields to redraw the labels, so the in-memory user changes before
 * anything is saved. The save button sends that user through saveFilters. A 2xx response returns
 * RESULT_OK and closes the screen, while a failed or non-2xx call offers a retry that repeats the
 * same request.
 */
package nl.dalvemex.android.activities

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.apptik.widget.MultiSlider

import nl.dalvemex.android.R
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

class FilterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)

        // The age slider spans 18 to 99 and the distance slider 1 to 500, both taken from the
        // companion constants.
        val ageRangeSlider: MultiSlider = findViewById(R.id.ageSlider)
        ageRangeSlider.setMin(minAge)
        ageRangeSlider.setMax(maxAge)

        val distanceSlider: MultiSlider = findViewById(R.id.distanceSlider)
        distanceSlider.setMin(minDistance)
        distanceSlider.setMax(maxDistance)

        distanceSlider.setOnThumbValueChangeListener { _, _, _, value ->
            User.current?.maximumDistance = value
            setFields()
        }

        // Thumb 0 is the lower age bound and thumb 1 the upper; any other index changes nothing
        // but still refreshes the labels.
        ageRangeSlider.setOnThumbValueChangeListener { _, _, thumbIndex, value ->
            when (thumbIndex) {
                0 -> User.current?.minimumAge = value
                1 -> User.current?.maximumAge = value
            }
            setFields()
        }

        findViewById<TextView>(R.id.churchFilterButton).setOnClickListener {
            // The first callback gets the chosen list, and a null result keeps the previous
            // churches; the trailing callback only redraws the labels.
            showMultiChurchPicker({
                it?.let {
                    User.current?.preferredChurches = it
                }
                setFields()
            }, User.current?.preferredChurches ?: listOf()) {
                setFields()
            }
        }

        findViewById<ImageView>(R.id.saveFilterButton).setOnClickListener {
            saveFilters()
        }

        // Starts at 100 km when there is no user or no stored distance.
        distanceSlider.getThumb(0).value = User.current?.maximumDistance ?: 100

        // Age thumbs are positioned only when both bounds are set; otherwise they are left
        // untouched.
        if (User.current?.minimumAge != null && User.current?.maximumAge != null) {
            ageRangeSlider.getThumb(0).value = User.current!!.minimumAge!!
            ageRangeSlider.getThumb(1).value = User.current!!.maximumAge!!
        }
    }

    private fun saveFilters() {
        val loadingDialog = showLoadingDialog("Opslaan...")
        // Sends the whole User.current, which must be non-null here or the call throws before any
        // request is made.
        DalvemexApi.service.create(UserService::class.java).saveFilters(User.current!!).enqueue(object : Callback<SuccessResponse> {
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                loadingDialog.dismiss()
                saveFilterError()
            }

            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                loadingDialog.dismiss()
                if (response.isSuccessful) {
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    saveFilterError()
                }
            }
        })
    }

    private fun saveFilterError() {
        showErrorDialog("De filters kunnen niet worden opgeslagen", "Probeer het later opnieuw") {
            saveFilters()
        }
    }

    internal fun setFields() {
        findViewById<TextView>(R.id.distanceText).text = "${User.current?.maximumDistance}km"
        findViewById<TextView>(R.id.ageText).text = "${User.current?.minimumAge} - ${User.current?.maximumAge}"

        // Shows the chosen church names joined by commas, so two churches A and B give "A, B"; an
        // empty or missing list shows the all-churches text.
        if ((User.current?.preferredChurches?.size ?: 0) > 0) {
            findViewById<TextView>(R.id.churchFilterButton).text = User.current?.preferredChurches?.asSequence()?.map { it.name }?.joinToString(", ")
        } else {
            findViewById<TextView>(R.id.churchFilterButton).text = "Alle kerken"
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {
        const val minAge = 18
        const val maxAge = 99
        const val minDistance = 1
        const val maxDistance = 500
    }

}
