package nl.dalvemex.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import nl.dalvemex.android.activities.FullScreenImageActivity
import nl.dalvemex.android.activities.HeaderActivity
import nl.dalvemex.android.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MediaTest : AppTest() {
    /** Taps the view and answers the image chooser it starts with the file, a real PNG unless given; null cancels. */
    private fun HeaderActivity.answerPicker(button: Int, file: File? = File(RuntimeEnvironment.getApplication().cacheDir, "gekozen.png").also { f ->
        f.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }) {
        findViewById<View>(button).performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        if (file == null) shadowOf(this).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        else shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Picks a real PNG through the view and waits for the upload. */
    private fun HeaderActivity.pickImage(button: Int) {
        val before = stub.media.size
        answerPicker(button)
        waitFor("upload") { stub.media.size > before && latestDialog?.isShowing == false }
    }

    /** Opens the grid's image in FullScreenImageActivity (own image) and clicks the given button there. */
    private fun HeaderActivity.fullScreen(row: Int, button: Int) {
        val grid = findViewById<RecyclerView>(R.id.mediaRecyclerView)
        waitFor("grid") { grid.findViewHolderForAdapterPosition(row) != null }
        grid.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.mediaImageView).performClick()
        val c = Robolectric.buildActivity(FullScreenImageActivity::class.java, shadowOf(this).nextStartedActivity).setup()
        assertEquals(View.VISIBLE, c.get().findViewById<View>(R.id.removeImageButton).visibility)
        c.get().findViewById<View>(button).performClick()
        waitFor("done") { c.get().isFinishing }
        c.destroy()
    }

    /** A picked image is added to the grid, also after a cancelled avatar pick, or uploaded as the avatar; a file that cannot be read is not sent. */
    @Test
    fun pickedImagesAreUploadedAsAvatarOrToTheGrid() {
        signInAs("daan@example.nl")
        val daan = stub.account("daan@example.nl")!!
        inHeader(1) { h ->
            h.answerPicker(R.id.addMediaButton, File(RuntimeEnvironment.getApplication().cacheDir, "verwijderd.png"))
            waitFor("not sent") { latestDialog?.isShowing == false }
            assertEquals(1, daan.media.size)

            h.answerPicker(R.id.mediaAvatarImage, null)
            h.pickImage(R.id.addMediaButton)
            assertEquals(2, User.current?.media?.size)
            h.pickImage(R.id.mediaAvatarImage)
            val avatar = daan.media.last()
            assertEquals(avatar, daan.avatar)
            assertEquals(avatar, User.current?.avatar?.id)

            assertEquals(3, daan.media.size)
            assertEquals(daan.media[1], User.current?.media?.last()?.id)
            assertEquals(2, h.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter?.itemCount)
        }
    }

    /** A grid image opened full screen is made the avatar or deleted at the server; started without an image it closes. */
    @Test
    fun fullScreenImageBecomesAvatarOrIsDeleted() {
        FullScreenImageActivity.mediaItem = null
        assertTrue(Robolectric.buildActivity(FullScreenImageActivity::class.java).setup().get().isFinishing)

        signInAs("sanne@example.nl")
        val sanne = stub.account("sanne@example.nl")!!
        val (first, second) = sanne.media.toList()
        inHeader(1) { h ->
            h.fullScreen(1, R.id.setAsAvatarButton)
            assertEquals(second, sanne.avatar)
            h.fullScreen(0, R.id.removeImageButton)
            assertEquals(listOf(second), sanne.media)
            assertTrue(first !in stub.media)
            assertEquals(listOf(second), User.current?.media?.map { it.id })
        }
    }
}
