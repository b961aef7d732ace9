package it.ncloud.b2b

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/**
 * The start (not a test; it asserts nothing): starts the local server from stubs/, points the app's
 * directory setting at it, launches the real MainActivity (through B2BApp) under Robolectric, lets it
 * settle and writes a PNG of what the activity shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun start() {
        val server = StubServer.start(0)
        try {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("b2b.prefs", Context.MODE_PRIVATE).edit()
                .putString("DirectoryURL", server.directoryURL).commit()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(50) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(20) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "app.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("The app is running against ${server.base}; its screen is in ${out.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
