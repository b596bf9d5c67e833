/*
 * Encodes text as a QR code bitmap: zxing builds a bit matrix at the requested size, which is then
 * copied into black and white ARGB pixels.
 */
package shop.dejavupediem.vpn

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** QR-кодировщик вокруг zxing core. */
object QrCode {
    fun bitmap(text: String, sizePx: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.MARGIN to 2,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        // Row-major fill: index i maps to x = i % width and y = i / width, so with width 200, i =
        // 405 reads (5, 2).
        val px = IntArray(m.width * m.height) { i ->
            if (m[i % m.width, i / m.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }
}
