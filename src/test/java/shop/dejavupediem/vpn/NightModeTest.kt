/*
 * Switches SettingsActivity to the dark appearance and reads real pixels to check for dark cards
 * with light text. The card is found by climbing from the Appearance title to the first ancestor
 * with a bitmap background. That pixel's luminance, and the title's, are then compared against
 * fixed bounds.
 */
package shop.dejavupediem.vpn

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import de.blinkt.openvpn.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Real pixels need native graphics, a sandbox of its own; this screen asks no stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NightModeTest {
    @Test fun darkThemeHasDarkCardsAndLightText() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val list = { controller.get().findViewById<View>(R.id.list_container) }
        Robo.tap(list(), "Appearance"); Robo.choose("Dark")
        val title = Robo.all<TextView>(list()).first { it.text == "Appearance" }
        // Climbs parent views until one has a BitmapDrawable background. first throws if no
        // ancestor has one.
        val card = generateSequence(title as View) { it.parent as? View }.first { it.background is BitmapDrawable }
        // Luminance runs from 0 to 1. The card's top-left pixel must be below 0.1 and the title
        // colour above 0.9.
        assertTrue(Color.luminance((card.background as BitmapDrawable).bitmap.getPixel(0, 0)) < 0.1f)
        assertTrue(Color.luminance(title.currentTextColor) > 0.9f)
    }
}
