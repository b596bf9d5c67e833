package shop.dejavupediem.vpn

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import de.blinkt.openvpn.R
import java.util.Locale

/**
 * Country flag emoji for a server: taken from its country code, or else from
 * the country at the head of its name. Returns null when neither gives a known
 * ISO 3166-1 alpha-2 code.
 */
fun flagFor(server: Server): String? {
    // Trimmed and upper-cased first, so " us " matches "US"; anything not in the JDK's code list
    // falls through to the name.
    server.country.trim().uppercase().takeIf { it in isoCountries }?.let { return flagEmoji(it) }
    countryCodeFromName(server.name)?.takeIf { it in isoCountries }?.let { return flagEmoji(it) }
    return null
}

/** Every ISO 3166-1 alpha-2 country code known to the JDK (built once). */
private val isoCountries: Set<String> by lazy { Locale.getISOCountries().toSet() }

/** Flag emoji for an ISO 3166-1 alpha-2 code — it's a pair of regional indicator symbols. */
fun flagEmoji(countryCode: String): String = countryCode.uppercase()
    .map { Character.toChars(it.code - 'A'.code + 0x1F1E6) }
    .joinToString("") { String(it) }

/**
 * Entries are only ever added. The key carries size and night mode because the ring colour is
 * resolved from resources.
 */
private val flagCache = HashMap<String, Bitmap>()

/**
 * A country flag for [emoji] rendered as a circle [size] px across. The emoji
 * glyph is drawn on an oversized canvas, cropped to a centred square inside its
 * ink bounds (the glyph's transparent padding would otherwise make it look
 * small), and clipped to a filled circle with a faint ring.
 * Returns null when the system font has no glyph for [emoji] or the glyph
 * renders blank. Cached per emoji+size+night mode.
 */
fun roundFlag(ctx: Context, emoji: String, size: Int): Bitmap? {
    // For a 48 px flag in night mode the key ends "@48/32", since UI_MODE_NIGHT_YES is 0x20.
    val key = "$emoji@$size/${ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK}"
    flagCache[key]?.let { return it }

    // 1. Measure the glyph on a big transparent canvas and find its ink bounds.
    val emojiSize = 200f
    val measure = 256
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = emojiSize
        textAlign = Paint.Align.CENTER
    }
    if (!paint.hasGlyph(emoji)) return null // no glyph for this emoji
    val glyphBmp = Bitmap.createBitmap(measure, measure, Bitmap.Config.ARGB_8888)
    // Ascent is negative, so this moves the baseline down by half the text height and centres the
    // glyph vertically on 128.
    Canvas(glyphBmp).drawText(emoji, measure / 2f, measure / 2f - (paint.descent() + paint.ascent()) / 2f, paint)

    val pixels = IntArray(measure * measure)
    glyphBmp.getPixels(pixels, 0, measure, 0, 0, measure, measure)
    var minX = measure; var maxX = -1; var minY = measure; var maxY = -1
    for (y in 0 until measure) for (x in 0 until measure) {
        // The alpha cut-off keeps faint anti-aliased fringe pixels from widening the ink bounds.
        if (Color.alpha(pixels[y * measure + x]) > 32) {
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
    }
    // maxX stays at -1 only when no pixel passed the alpha test.
    if (maxX < 0) return null // glyph rendered blank — no usable flag
    // Centred square covering 82% of the shorter ink side, so the flag fills the circle.
    val side = minOf(maxX - minX, maxY - minY) * 0.82f
    val cx = (minX + maxX) / 2f
    val cy = (minY + maxY) / 2f
    val ink = RectF(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f)

    // 2. Stretch that square onto a transparent bitmap that's already the final size.
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    fill.shader = BitmapShader(glyphBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
        setLocalMatrix(Matrix().apply {
            // FILL maps the ink square onto the whole output square, scaling it up or down to fit.
            setRectToRect(ink, RectF(0f, 0f, size.toFloat(), size.toFloat()), Matrix.ScaleToFit.FILL)
        })
    }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, fill)
    // Hairline ring of 0.75dp around the flag.
    val ringWidth = 0.75f * ctx.resources.displayMetrics.density
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        color = ctx.getColor(R.color.deja_flag_ring)
    }
    // Inset by half the stroke width so the whole ring stays inside the bitmap.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - ringWidth / 2f, ring)

    // The shader has already drawn into out, so the measuring bitmap is not needed past this
    // point.
    glyphBmp.recycle()
    flagCache[key] = out
    return out
}

/** Leading words of server names → ISO 3166-1 alpha-2 country code. */
private val names = mapOf(
    "usa" to "US", "us" to "US", "united states" to "US", "uk" to "GB", "united kingdom" to "GB",
    "england" to "GB", "uae" to "AE", "russia" to "RU", "turkey" to "TR", "türkiye" to "TR",
    "south korea" to "KR", "korea" to "KR", "holland" to "NL", "the netherlands" to "NL",
)

/**
 * Country code from the part of the server name before the first separator
 * (·, -, comma, | or an opening parenthesis). That part is looked up in
 * [names] first, then matched against the English country names from the
 * JDK's ISO 3166 data.
 */
private fun countryCodeFromName(name: String): String? {
    // "Germany · Frankfurt" gives "germany". A name whose country part holds a hyphen is cut at
    // that hyphen.
    val leading = name.split('·', '-', ',', '|', '(').first().trim().lowercase()
    if (leading.isBlank()) return null
    names[leading]?.let { return it }
    // This scans every ISO code on each call and matches English names only.
    return Locale.getISOCountries().firstOrNull {
        Locale("", it).getDisplayCountry(Locale.ENGLISH).lowercase() == leading
    }
}
