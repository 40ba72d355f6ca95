/*
 * Shows one media item full screen, loading its image with the current user's authorization
 * header, and lets the owner delete it or make it the avatar. open() stores the item in the
 * companion field and passes only the ownership flag through the intent, so onCreate reads both
 * before building the view. Each server action shows a loading dialog, calls the media service
 * asynchronously, updates User.current on success and closes the activity. On a failure or a
 * non-successful response it shows an error dialog whose retry action runs the same method again.
 */
package nl.dalvemex.android.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.MediaService
import nl.dalvemex.android.data.model.MediaItem
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.SuccessResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FullScreenImageActivity : AppCompatActivity() {

    /**
     * Set from the "is_own_image" extra in onCreate; a missing extra gives false, which hides both
     * edit buttons.
     */
    var isOwnImage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_image)

        isOwnImage = intent.getBooleanExtra("is_own_image", false)

        // The item comes from the companion field, not the intent, so it is null when the activity
        // is started other than through open(). Then the activity closes without showing anything.
        if (mediaItem == null) {
            finish()
            return
        }

        Glide.with(this)
                .load(GlideUrl(mediaItem?.imageUrl, object : Headers {
                    override fun getHeaders(): HashMap<String, String> {
                        val hashmap = HashMap<String, String>()
                        hashmap["Authorization"] = User.authorizationHeader
                        return hashmap
                    }
                }))
                .into(findViewById<ImageView>(R.id.fullScreenImage))

        // The remove and avatar actions are offered only for the user's own images, and GONE also
        // takes them out of the layout.
        findViewById<TextView>(R.id.removeImageButton).visibility =
                if(isOwnImage)
                    View.VISIBLE
                else View.GONE
        findViewById<TextView>(R.id.setAsAvatarButton).visibility =
                if(isOwnImage)
                    View.VISIBLE
                else View.GONE

        findViewById<TextView>(R.id.removeImageButton).setOnClickListener {
            removeImage()
        }

        findViewById<TextView>(R.id.setAsAvatarButton).setOnClickListener {
            setAsAvatar()
        }

        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            finish()
        }
    }

    fun removeImage() {
        // Without an id there is nothing to send, so the click does nothing and no dialog appears.
        if(mediaItem?.id != null) {
            val dialog = showLoadingDialog("Foto verwijderen")

            DalvemexApi.service.create(MediaService::class.java)
                    .deleteMedia(mediaItem?.id!!)
                    .enqueue(object : Callback<SuccessResponse> {
                        override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                            // The retry lambda starts a fresh removeImage call, which opens its
                            // own loading dialog; the current one is dismissed right after.
                            showErrorDialog(message =  "De foto kan niet worden verwijderd.") {
                               removeImage()
                            }
                            dialog.dismiss()
                        }

                        override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                            if(response.isSuccessful) {
                                dialog.dismiss()
                                // On success the local user copy follows the server: the item is
                                // dropped from the media list by id and, if it was the avatar, the
                                // avatar is cleared too, so other screens reading User.current
                                // stop showing the deleted picture.
                                User.current?.media?.removeAll {
                                    it -> it.id == mediaItem?.id
                                }
                                if(User.current?.avatar?.id == mediaItem?.id)
                                    User.current?.avatar = null
                                finish()
                            } else {
                                showErrorDialog(message =  "De foto kan niet worden verwijderd.") {
                                    removeImage()
                                }
                                dialog.dismiss()
                            }
                        }
                    })
        }
    }

    override fun finish() {
        super.finish()
        // Runs on every way out (close button, a successful action, a missing item), so leaving
        // fades the same way open() fades in.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun setAsAvatar() {
        // Same guard as removeImage: with no id the request is never sent.
        if(mediaItem?.id != null) {
            val dialog = showLoadingDialog()

            DalvemexApi.service.create(MediaService::class.java)
                    .setAsAvatar(mediaItem?.id!!)
                    .enqueue(object : Callback<SuccessResponse> {
                        override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                            showErrorDialog(message =  "De afbeelding kan niet worden ingesteld als profielfoto.") {
                                setAsAvatar()
                            }
                            dialog.dismiss()
                        }

                        override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                            if(response.isSuccessful) {
                                // The shown item itself becomes the local avatar, so screens
                                // reading User.current see the change without reloading the user.
                                User.current?.avatar = mediaItem
                                dialog.dismiss()
                                finish()
                            } else {
                                showErrorDialog(message = "De afbeelding kan niet worden ingesteld als profielfoto.") {
                                    setAsAvatar()
                                }
                                dialog.dismiss()
                            }
                        }
                    })
        }
    }

    companion object {
        // The shown item is handed over statically instead of through the intent
        var mediaItem: MediaItem? = null

        /**
         * Callers must use this instead of starting the activity directly, because the item lives
         * only in the companion field; each call replaces it. isOwnImage defaults to false, which
         * gives a view-only screen.
         */
        fun open(activity: Activity, mediaItem: MediaItem, isOwnImage: Boolean = false) {
            val intent = Intent(activity, FullScreenImageActivity::class.java)
            Companion.mediaItem = mediaItem
            intent.putExtra("is_own_image", isOwnImage)
            activity.startActivity(intent)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
