/*
 * A button starts the system image picker. The picked image is copied to a cache file, stored on
 * User.current and shown. getMessage holds the step until such a file exists, and onViewCreated
 * redraws the picture whenever the view is built again.
 */
package nl.dalvemex.android.fragments.register

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import java.io.File
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User

/**
 * The picked picture is copied into the cache dir as User.current.tempAvatarFile; the location step
 * uploads it as avatar once the account exists.
 */
class ProfilePictureRegisterFragment : RegisterStepFragment() {
    /**
     * Request code that ties the picker result to this fragment in onActivityResult.
     */
    private val imagePickerRequest = 4821

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_profile_picture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.registerPictureButton).setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            // The result comes back through onActivityResult below with this request code.
            startActivityForResult(intent, imagePickerRequest)
        }

        showPicture()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode == imagePickerRequest && resultCode == Activity.RESULT_OK && uri != null) {
            // One fixed name, so a second pick overwrites the first file instead of adding
            // another.
            val file = File(requireContext().cacheDir, "register_avatar")
            requireContext().contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            User.current?.tempAvatarFile = file
            showPicture()
        } else {
            // Other request codes, cancels and empty results go to the base class, and any earlier
            // picture stays in place.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showPicture() {
        User.current?.tempAvatarFile?.let {
            // Decoded from the cached copy, so the picture shows again when the view is recreated.
            requireView().findViewById<ImageView>(R.id.registerPictureImage).setImageBitmap(BitmapFactory.decodeFile(it.path))
        }
    }

    override fun getMessage(): String? {
        // A null user counts the same as no picture.
        if (User.current?.tempAvatarFile == null) {
            return "Kies een profielfoto."
        }

        return super.getMessage()
    }
}
