/*
 * Builds a settings screen by appending views to a vertical container: section() adds a header (or
 * a 20dp spacer) and then a new card, and every row method goes through row(), which inflates the
 * same row layout into the current card. The current card is kept in group and shared by all
 * calls, so rows land in whichever card was opened last. toggle, link and copyRow each adjust the
 * inflated row's switch, trailing value, chevron, copy button or click handling, and appRow builds
 * on toggle. clear() empties the container and resets group, so the next row opens a fresh
 * untitled card.
 */
package shop.dejavupediem.vpn

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import de.blinkt.openvpn.R
import kotlin.math.roundToInt

/**
 * Builder for iOS-Settings-style grouped list: each `section()` starts a new
 * rounded card with an optional small uppercase header & footer. Rows are added
 * between calls.
 */
class GroupedList(private val activity: Activity, private val container: LinearLayout) {

    /**
     * The card that new rows are appended to; null until the first section() and again after
     * clear().
     */
    private var group: LinearLayout? = null

    fun clear() {
        // group is reset together with the views, since otherwise it would point at a card no
        // longer in the container.
        container.removeAllViews()
        group = null
    }

    /** Start a new card group. If [header] is given it's rendered as the section title, otherwise a spacer. */
    fun section(header: String? = null) {
        if (header != null) {
            container.addView(TextView(activity).apply {
                text = header
                textSize = 13f
                isAllCaps = true
                letterSpacing = 0.02f
                setTextColor(activity.getColor(R.color.deja_muted))
                setPaddingRelative(
                    activity.dp(16f), activity.dp(24f), 0, activity.dp(7f)
                )
            })
        } else container.addView(View(activity), ViewGroup.LayoutParams(1, activity.dp(20f)))
        // clipToOutline clips the rows to the outline of the bg_group background, so row
        // backgrounds cannot draw past the card's edges.
        group = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_group)
            clipToOutline = true
        }.also { container.addView(it) }
    }

    /** Footer text rendered under the current card. */
    fun footer(text: CharSequence) {
        // The footer goes into the container, not the card, so rows added after it still join the
        // earlier card and appear above the footer.
        container.addView(TextView(activity).apply {
            this.text = text
            textSize = 13f
            setLineSpacing(activity.dp(2f).toFloat(), 1f)
            setTextColor(activity.getColor(R.color.deja_muted))
            setPadding(activity.dp(16f), activity.dp(7f), activity.dp(16f), 0)
        })
    }

    /** Toggle row. Calls [onChange] whenever the switch flips; tapping the row flips it. */
    fun toggle(icon: Int, tint: Int, title: String, subtitle: String? = null, checked: Boolean, onChange: (Boolean) -> Unit): View {
        val row = row(icon, tint, title, subtitle)
        row.findViewById<SwitchCompat>(R.id.toggle).apply {
            visibility = View.VISIBLE
            // isChecked is set before the listener is attached, so the initial state does not call
            // onChange; only later flips, including row taps through toggle(), do.
            isChecked = checked
            setOnCheckedChangeListener { _, on -> onChange(on) }
            row.setOnClickListener { toggle() }
        }
        return row
    }

    /** Link row with optional trailing value and chevron. */
    fun link(icon: Int, tint: Int, title: String, value: String? = null, subtitle: String? = null,
             chevron: Boolean = true, onClick: (() -> Unit)? = null): View {
        val row = row(icon, tint, title, subtitle)
        row.findViewById<TextView>(R.id.value).apply {
            text = value
            visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        row.findViewById<View>(R.id.chevron).visibility =
            if (chevron && onClick != null) View.VISIBLE else View.GONE
        // A row without onClick keeps no background from the layout and gets no click listener.
        onClick?.let { click -> row.setOnClickListener { click() } } ?: run { row.background = null }
        return row
    }

    /**
     * Row that exposes a monospace [value] for manual selection and a trailing
     * copy button.
     */
    fun copyRow(icon: Int, tint: Int, title: String, value: String, onCopy: () -> Unit): View {
        // The cast throws unless the inflated row root is a LinearLayout; the copy button is then
        // appended as its last child, after the value shown in the subtitle.
        val row = row(icon, tint, title, value) as LinearLayout
        row.findViewById<TextView>(R.id.subtitle).apply {
            typeface = Typeface.MONOSPACE
            textSize = 12f
            setTextIsSelectable(true)
        }
        val copy = ImageView(activity).apply {
            setImageResource(R.drawable.ic_clipboard)
            imageTintList = ColorStateList.valueOf(activity.getColor(R.color.deja_accent))
            setPadding(activity.dp(8f), activity.dp(8f), activity.dp(8f), activity.dp(8f))
            val tv = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true)
            setBackgroundResource(tv.resourceId)
            contentDescription = activity.getString(R.string.deja_copy)
            setOnClickListener { onCopy() }
        }
        row.addView(copy, LinearLayout.LayoutParams(activity.dp(40f), activity.dp(40f)).also {
            it.marginStart = activity.dp(4f)
        })
        row.background = null   // the text and the button are separate targets
        return row
    }

    /** Per-app row: real launcher icon (no circle), app name, and a toggle. */
    fun appRow(icon: Drawable?, title: String, subtitle: String?, checked: Boolean, onChange: (Boolean) -> Unit): View {
        // Passing icon 0 makes row() skip the image and tint, so the tile can take the launcher
        // drawable instead.
        val row = toggle(0, 0, title, subtitle, checked, onChange)
        row.findViewById<ImageView>(R.id.tile).apply {
            background = null
            setPadding(0, 0, 0, 0)
            setImageDrawable(icon)
            // Clearing the tint keeps the launcher icon's own colours.
            imageTintList = null
        }
        return row
    }

    private fun row(icon: Int, tint: Int, title: String, subtitle: String?): View {
        // A row added before any section() opens an untitled card, with a spacer above it.
        val g = group ?: run { section(); group!! }
        val row = activity.layoutInflater.inflate(R.layout.item_setting_row, g, false)
        row.findViewById<ImageView>(R.id.tile).apply {
            if (icon != 0) {
                setImageResource(icon)
                // mutate() keeps this tint from reaching other tiles that may share the same
                // background drawable state.
                background.mutate().setTint(activity.getColor(tint))
            }
        }
        row.findViewById<TextView>(R.id.title).text = title
        row.findViewById<TextView>(R.id.subtitle).apply {
            text = subtitle
            visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        // A separator only goes between rows, never above the first one. Its 0.5dp height is
        // rounded, for example to 1px at density 1.0 and to 2px at density 3.0, and it starts 60dp
        // from the edge.
        if (g.childCount > 0) {
            g.addView(View(activity).apply {
                setBackgroundColor(activity.getColor(R.color.deja_separator))
                layoutParams = LinearLayout.LayoutParams(-1, activity.dp(0.5f)).apply {
                    marginStart = activity.dp(60f)
                }
            })
        }
        g.addView(row)
        return row
    }
}

/** Whole pixels for [v] dp. */
fun Context.dp(v: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).roundToInt()
