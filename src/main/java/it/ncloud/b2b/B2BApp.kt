package it.ncloud.b2b

import android.app.Application

/**
 * The application class: it only attaches [L] to the application context at startup.
 */
class B2BApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity, so L already has a context.
        L.attach(this)
    }
}
