package shop.dejavupediem.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers
import java.io.File

/**
 * The start command, not a test (surefire leaves it out unless asked by name): opens the app from
 * the manifest's launcher intent, as a phone does, and saves the screen it shows as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test fun start() {
        StubServers.start()
        val intent = Robo.app.packageManager.getLaunchIntentForPackage(Robo.app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        Robo.idleFor(3_000)
        val root = controller.get().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("start.png", "target/screen.png")).absoluteFile
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $out")
    }
}
