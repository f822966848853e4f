package com.example

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the host's part only. Starts the WordPress stand-in, points the API
 * base URL at it, launches MainActivity under Robolectric and writes what the screen shows to
 * target/science-master.png. Run it with `mvn test -Dtest=ScienceMasterLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScienceMasterLauncher {
    @Test
    fun start() {
        println("WordPress stand-in at ${TestSite.server.baseUrl}")
        useManifestCredentialProvider()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(3))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(activity.window, bitmap, { copied = it == PixelCopy.SUCCESS }, Handler(Looper.getMainLooper()))
        looper.idle()
        check(copied) { "PixelCopy failed" }
        val png = File("target/science-master.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Science Master's screen: ${png.absolutePath}")
    }
}
