package nl.dalvemex.android.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import nl.dalvemex.android.R
import nl.dalvemex.android.fragments.ChatFragment
import nl.dalvemex.android.fragments.DiscoverFragment
import nl.dalvemex.android.fragments.ProfileFragment

/**
 * The home screen: the scroll header (declared in the layout) holds the current tab in its
 * main_tab_fragment container, the tab bar below switches between Discover, Chats and Profile.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<TextView>(R.id.discoverTab).setOnClickListener { showTab(DiscoverFragment()) }
        findViewById<TextView>(R.id.chatTab).setOnClickListener { showTab(ChatFragment()) }
        findViewById<TextView>(R.id.profileTab).setOnClickListener { showTab(ProfileFragment()) }

        if (savedInstanceState == null) {
            showTab(DiscoverFragment())
        }

        NoLocationPermissionPopupActivity.maybeShowPopup(this)
    }

    private fun showTab(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.main_tab_fragment, fragment).commit()
    }
}
