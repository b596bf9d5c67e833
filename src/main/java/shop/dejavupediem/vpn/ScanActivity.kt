package shop.dejavupediem.vpn

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.blinkt.openvpn.R

/**
 * Takes a picture with the system camera and reads the QR code in it; finishes with the
 * decoded text in extra "text".
 */
class ScanActivity : AppCompatActivity() {

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        val text = bmp?.let { decode(it) }
        if (text != null) {
            setResult(RESULT_OK, Intent().putExtra("text", text))
        } else if (bmp != null) {
            Toast.makeText(this, R.string.deja_scan_none, Toast.LENGTH_LONG).show()
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DejaSettings.applyTheme(this)
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) takePicture.launch(null)
    }

    companion object {
        /** The text of the QR code in [bmp], or null when there is none. */
        fun decode(bmp: Bitmap): String? = runCatching {
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        }.getOrNull()
    }
}
