/*
 * Hosts one fragment below a header that shows the current user's name and avatar. The caller
 * picks the fragment with an integer extra, and results that arrive at this activity are passed on
 * to whichever fragment fills the container.
 */
package nl.dalvemex.android.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.fragments.DalvemexPlusFragment
import nl.dalvemex.android.fragments.settings.EditProfileFragment
import nl.dalvemex.android.fragments.settings.MediaFragment
import nl.dalvemex.android.fragments.settings.SettingsFragment

class HeaderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_header)

        // The "fragment_id" extra indexes into fragments: 0 edit profile, 1 media, 2 settings, 3
        // Dalvemex Plus. A missing extra gives 0.
        setFragment(fragments[ intent.getIntExtra("fragment_id", 0) ])

        findViewById<TextView>(R.id.headerTitle).text = User.current?.name

        loadAvatar()
    }

    /**
     * Forwards every result to the fragment currently in the container; when the container is
     * empty the safe call skips it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        getFragment()?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * With no avatar the header image is cleared, otherwise User.loadAvatar fills the view.
     */
    fun loadAvatar() {
        if(User.current?.avatar == null)
            findViewById<ImageView>(R.id.headerImageView).setImageDrawable(null)
        else
            User.current?.loadAvatar(this, findViewById(R.id.headerImageView))
    }

    private fun setFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.headerActivityFragmentContainer, fragment)
                .commit()
    }

    private fun getFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.headerActivityFragmentContainer)
    }

    companion object {
        /**
         * This is a getter, so each access builds four new fragment instances. The index read in
         * onCreate must be 0 to 3, or the list lookup throws.
         */
        val fragments get() = listOf<Fragment>(
                EditProfileFragment(),
                MediaFragment(),
                SettingsFragment(),
                DalvemexPlusFragment()
        )
    }

}
