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
    /** Taps the view, answers the image chooser it starts with a real PNG and waits for the upload. */
    private fun HeaderActivity.pickImage(button: Int) {
        val before = stub.media.size
        findViewById<View>(button).performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "gekozen.png")
        file.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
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

    /** Job 11: a picked image is uploaded as the avatar, the next one is added to the grid. */
    @Test
    fun pickedImagesAreUploadedAsAvatarOrToTheGrid() {
        signInAs("daan@example.nl")
        val daan = stub.account("daan@example.nl")!!
        inHeader(1) { h ->
            h.pickImage(R.id.mediaAvatarImage)
            val avatar = daan.media.last()
            assertEquals(avatar, daan.avatar)
            assertEquals(avatar, User.current?.avatar?.id)

            h.pickImage(R.id.addMediaButton)
            assertEquals(avatar, daan.avatar)
            assertEquals(3, daan.media.size)
            assertEquals(daan.media.last(), User.current?.media?.last()?.id)
            assertEquals(2, h.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter?.itemCount)
        }
    }

    /** Job 11: a grid image opened full screen is made the avatar or deleted at the server. */
    @Test
    fun fullScreenImageBecomesAvatarOrIsDeleted() {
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
