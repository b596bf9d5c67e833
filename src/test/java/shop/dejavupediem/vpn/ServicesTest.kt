/*
 * Checks three jobs that call the stub servers, which Robo.reset starts before each test:
 * ExitLocation's geo lookup, the leak-check screen, and UpdateCheck with the settings row it
 * feeds. Each test starts a job, spins the main looper through Robo.idleUntil until the worker's
 * answer has been posted back, and only then asserts.
 */
package shop.dejavupediem.vpn

import android.content.Intent
import android.view.View
import de.blinkt.openvpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/** The jobs that ask the geo, leak-test and update services. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Before fun setUp() = Robo.reset()

    /**
     * Reads the leak screen's visible texts once its loading view is gone; by default a fresh
     * activity is built, and the retry test passes its own so it can read the same screen again.
     */
    private fun leakScreen(a: LeakCheckActivity = Robolectric.buildActivity(LeakCheckActivity::class.java).setup().get()): List<String> {
        Robo.idleUntil { a.findViewById<View>(R.id.loading).visibility == View.GONE }
        return Robo.texts(a.findViewById(R.id.list_container))
    }

    @Test fun exitLocationIsTheCallersPlace() {
        var geo: GeoInfo? = null
        ExitLocation.measure { geo = it }
        Robo.idleUntil { geo != null }
        assertEquals(GeoInfo("NL", "Netherlands", "Amsterdam", "127.0.0.1"), geo)
        assertEquals("Amsterdam, Netherlands", geo!!.place)
    }

    @Test fun leakCheckShowsAddressAndResolvers() {
        val shown = leakScreen()
        assertTrue(shown.containsAll(listOf(Robo.app.getString(R.string.deja_leak_off), "127.0.0.1",
            "Netherlands · Loopback Hosting", Robo.app.getString(R.string.deja_leak_dns_none),
            Robo.app.getString(R.string.deja_leak_again))))
    }

    @Test fun leakCheckShowsItsErrorWhenTheServiceFailsAndRetries() {
        // With the servers stopped the check fails, so only the failure title, subtitle and retry
        // button may show; the finally restarts them even when the assertion fails, so the retry
        // tap below reaches them.
        StubServers.stop()
        val a = Robolectric.buildActivity(LeakCheckActivity::class.java).setup().get()
        try {
            assertEquals(listOf(Robo.app.getString(R.string.deja_leak_failed), Robo.app.getString(R.string.deja_leak_failed_sub),
                Robo.app.getString(R.string.deja_leak_again)), leakScreen(a))
        } finally {
            StubServers.start()
        }
        Robo.tap(a.findViewById(R.id.list_container), Robo.app.getString(R.string.deja_leak_again))
        assertTrue("127.0.0.1" in leakScreen(a))
    }

    @Test fun updateCheckKnowsTheNewVersionAndSettingsOpensIt() {
        var got: AppUpdate? = null
        UpdateCheck.check(Robo.app, force = true) { got = it }
        Robo.idleUntil { got != null }
        assertEquals(AppUpdate(17, "2.2.0"), UpdateCheck.known(Robo.app))
        assertEquals("2.2.0", UpdateCheck.required(Robo.app))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<View>(R.id.list_container)
        assertTrue("2.2.0" in Robo.texts(list))
        Robo.tap(list, Robo.app.getString(R.string.deja_app_update_title))
        // The row's tap should start an ACTION_VIEW intent for the download page, read from the
        // next activity start Robolectric recorded.
        val opened = shadowOf(Robo.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://vpn-updates.example/app/download/", opened.dataString)
    }
}
