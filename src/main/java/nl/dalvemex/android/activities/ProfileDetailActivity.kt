/*
 * Hosts a DiscoverFragment flagged as the user's own profile, but only once the caller has set the
 * static user field. With no user, it shows only the bare layout.
 */
package nl.dalvemex.android.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.fragments.DiscoverFragment

class ProfileDetailActivity: AppCompatActivity() {
    companion object {
        var user: User? = null

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_detail)

        if (Companion.user == null) {
            return
        }
        DiscoverFragment().also { fragment ->
            fragment.isOwnProfile = true
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_tab_fragment, fragment)
                .disallowAddToBackStack()
                .commit()
        }
    }
}
