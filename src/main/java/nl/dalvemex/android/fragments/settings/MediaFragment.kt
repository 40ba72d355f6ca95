/*
 * Shows the current user's avatar and a three-column grid of their media, and uploads an image
 * picked from another app either as the avatar or as a new media item. The avatar tap sets
 * asAvatar before opening the picker, and the add button clears it. onActivityResult then shrinks
 * the picked image to a cached PNG on a background thread and uploads it through DalvemexApi. Back
 * on the UI thread it updates User.current and refreshes the avatar and grid. The adapter reads
 * User.current.media directly, so each change to that list is followed by notifyDataSetChanged.
 */
package nl.dalvemex.android.fragments.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileOutputStream

import nl.dalvemex.android.R
import nl.dalvemex.android.activities.FullScreenImageActivity
import nl.dalvemex.android.activities.HeaderActivity
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.extensions.showLoadingDialog

class MediaFragment : Fragment() {
	
	/**
	 * Read when the upload starts and again in its callback to choose avatar or media handling;
	 * reset to false after every upload callback.
	 */
	var asAvatar = false
	/**
	 * Matched in onActivityResult to recognise the picker's result.
	 */
	val imagePickerRequest = 12
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_media, container, false)
	}
	
	@SuppressLint("CutPasteId")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		val layoutManager = GridLayoutManager(context, 3)
		requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).layoutManager = layoutManager
		requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter = MediaRecyclerViewAdapter()
		
		// Only a HeaderActivity host gets its save button hidden and its back button wired to
		// finish the activity.
		if (activity is HeaderActivity) {
			activity?.findViewById<TextView>(R.id.headerSaveButton)?.visibility = View.GONE
			activity?.findViewById<TextView>(R.id.headerBackButton)?.setOnClickListener {
				activity?.finish()
			}
		}
		
		requireView().findViewById<TextView>(R.id.addMediaButton).setOnClickListener {
			// Clears an avatar tap whose pick was cancelled.
			asAvatar = false
			pickImage()
		}
		
		requireView().findViewById<ImageView>(R.id.mediaAvatarImage).setOnClickListener {
			asAvatar = true
			pickImage()
		}
		
		loadAvatar()
	}
	
	/**
	 * Clears the image when the user has no avatar, so an earlier picture does not stay on screen,
	 * and also refreshes the host header's avatar.
	 */
	internal fun loadAvatar() {
		if (User.current?.avatar == null) {
			requireView().findViewById<ImageView>(R.id.mediaAvatarImage).setImageDrawable(null)
		} else {
			User.current?.loadAvatar(context, requireView().findViewById(R.id.mediaAvatarImage))
		}
		
		if (activity is HeaderActivity) {
			(activity as HeaderActivity).loadAvatar()
		}
	}
	
	/**
	 * The chooser lets the user pick which app supplies the image; the result comes back through
	 * onActivityResult with imagePickerRequest.
	 */
	fun pickImage() {
		val intent = Intent(Intent.ACTION_PICK)
		intent.type = "image/*"
		startActivityForResult(Intent.createChooser(intent, "Hoe wil je media toevoegen?"), imagePickerRequest)
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == imagePickerRequest) {
			if (resultCode == Activity.RESULT_OK) {
				var mediaDialog: MaterialDialog? = null
				
				if (data != null && data.data != null) {
					data.data?.let { imageUri ->
						context?.let {
							mediaDialog = it.showLoadingDialog("Uploaden")
						}
						
						// The bitmap future's get() blocks, so decoding, writing and starting the
						// upload all run on AsyncTask's background executor; AT_MOST with an 800
						// by 800 override keeps both sides within 800 pixels, so a 3200x2400 photo
						// comes out no larger than 800x600.
						AsyncTask.execute {
							val futureBitmap = Glide.with(requireContext()).asBitmap()
									.diskCacheStrategy(DiskCacheStrategy.DATA)
									.load(imageUri)
									.apply(RequestOptions().override(800, 800).downsample(DownsampleStrategy.AT_MOST))
									.submit()
							// A failed or interrupted decode becomes null instead of throwing on
							// the background thread.
							val bitmap = runCatching { futureBitmap.get() }.getOrNull()
							
							// The file name is fixed, so each upload overwrites the previous
							// temporary file; the upload callback deletes it.
							val outputFile = File(context?.cacheDir, "temp.png")
							// PNG is lossless, so Bitmap.compress ignores the quality argument of
							// 0.
							val written = bitmap != null && runCatching {
								FileOutputStream(outputFile).use { out ->
									bitmap.compress(Bitmap.CompressFormat.PNG, 0, out)
								}
							}.isSuccess
							// An image that cannot be decoded or stored is not uploaded.
							if (!written) {
								activity?.runOnUiThread { mediaDialog?.dismiss() }
								return@execute
							}
							
							// Passes 0 for avatar uploads and null for media uploads.
							DalvemexApi.uploadImage(outputFile, if (asAvatar) 0 else null) { mediaItem, error ->
								outputFile.delete()
								// The fragment's views and the dialog are touched only on the UI
								// thread; activity?. skips the update once the fragment is
								// detached.
								activity?.runOnUiThread {
									if (error == null) {
										// Only the first returned item is used; a null or empty
										// list still refreshes the grid and dismisses the dialog.
										if (mediaItem != null && mediaItem.isNotEmpty()) {
											if (asAvatar) {
												User.current?.avatar = mediaItem.first()
												loadAvatar()
											} else
												User.current?.media?.add(mediaItem.first())
										}
										
										view?.findViewById<RecyclerView>(R.id.mediaRecyclerView)?.adapter?.notifyDataSetChanged()
										mediaDialog?.dismiss()
									} else {
										mediaDialog?.dismiss()
									}
									
									asAvatar = false
								}
							}
						}
					}
				}
			}
		}
		
		// Called for every request code, including the picker's.
		super.onActivityResult(requestCode, resultCode, data)
	}
	
	override fun onResume() {
		super.onResume()
		// The adapter keeps no copy of the list, so changes to User.current show up when the
		// fragment resumes.
		loadAvatar()
		requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter?.notifyDataSetChanged()
	}
	
	inner class MediaRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val view = LayoutInflater.from(parent.context)
					.inflate(R.layout.item_media, parent, false)
			return object : RecyclerView.ViewHolder(view) {}
		}
		
		override fun getItemCount(): Int {
			return User.current?.media?.size ?: 0
		}
		
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			// Uses the holder's current adapter position, not the position argument, to index the
			// media list.
			val itemPosition = holder.adapterPosition
			
			context?.let {
				if (User.current?.media != null) {
					val media = User.current?.media!![itemPosition]
					
					holder.itemView.findViewById<ImageView>(R.id.mediaImageView).setOnClickListener {
						// The media item is captured at bind time, so a tap opens the image shown
						// in that cell.
						FullScreenImageActivity.open(requireActivity(), media, true)
					}
					
					// Load the media image with the authorization header
					Glide.with(requireContext()).load(GlideUrl(media.imageUrl, object : Headers {
						override fun getHeaders(): MutableMap<String, String> {
							val map: MutableMap<String, String> = HashMap()
							// Glide asks for these headers when it fetches, so the current
							// authorization value is sent.
							map["Authorization"] = User.authorizationHeader
							return map
						}
					}
					)).into(holder.itemView.findViewById<ImageView>(R.id.mediaImageView))
				}
			}
		}
	}
	
	companion object {
		/**
		 * Returns the DATA column of the first matching row. It returns null when the resolver or
		 * cursor is null or the query has no rows. use closes the cursor.
		 */
		fun getPathFromURI(context: Context, contentUri: Uri): String? {
			var res: String? = null
			val proj = arrayOf(MediaStore.Images.Media.DATA)
			val cursor = context.contentResolver?.query(contentUri, proj, null, null, null)
			cursor?.use {
				if (cursor.count > 0 && cursor.moveToFirst()) {
					val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
					res = cursor.getString(columnIndex)
				}
			}
			return res
		}
	}
}
