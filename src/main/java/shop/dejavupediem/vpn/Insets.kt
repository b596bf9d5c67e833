package shop.dejavupediem.vpn

import android.app.Activity
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keep content clear of the status / navigation bars (and a display cutout).
 * The content root is padded by the system-bar insets — measured from the
 * padding it already has, so padding set in the layout is kept.
 */
fun Activity.padForSystemBars() {
    val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) ?: return
    // The layout padding is captured once, so repeated inset passes do not add up.
    val l = root.paddingLeft
    val t = root.paddingTop
    val r = root.paddingRight
    val b = root.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        v.setPadding(l + bars.left, t + bars.top, r + bars.right, b + bars.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
}
