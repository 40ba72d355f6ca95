package nl.dalvemex.android

import android.app.Application
import android.content.Context
import com.facebook.FacebookSdk

class DalvemexApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext

        // The SDK's own init provider is not merged into this app, so it is started here.
        FacebookSdk.sdkInitialize(applicationContext)
    }

    companion object {
        /**
         * Set once the application starts; User and Song keep their preferences through it.
         */
        lateinit var appContext: Context
    }
}
