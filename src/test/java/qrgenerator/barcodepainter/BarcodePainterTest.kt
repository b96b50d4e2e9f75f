/*
 * Checks that the painters draw the expected Code 128 modules and pass encoding errors to onError.
 * Each painter is rendered into a 57 by 1 image, which holds five symbols plus the two-module stop
 * bar. Every pixel is read back as one module: white as 0 and any other colour as 1.
 */
package qrgenerator.barcodepainter

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.skia.Bitmap

// Worked out by hand from the table of ISO/IEC 15417: start, data, checksum, stop.
// "Hi", set B: 104, 40, 73, (104 + 40 + 73 * 2) % 103 = 84, 106.
private const val HI: String = "110100100001100010100010000110100100111101001100011101011"

// "1234", set C: 105, 12, 34, (105 + 12 + 34 * 2) % 103 = 82, 106.
private const val DIGITS: String = "110100111001011001110010001011000100100111101100011101011"

class BarcodePainterTest {
    private fun modules(painter: @Composable () -> Painter): String {
        val bitmap: Bitmap = Bitmap.makeFromImage(render(57, 1, painter))
        // -1 is opaque white as a packed ARGB int.
        return (0 until 57).joinToString("") { x: Int -> if (bitmap.getColor(x, 0) == -1) "0" else "1" }
    }

    @Test
    fun code128PainterDrawsTheSymbol() {
        assertEquals(HI, modules { code128Painter("Hi") })
    }

    @Test
    fun rememberCodeType128PainterDrawsTheSymbol() {
        assertEquals(HI, modules { rememberCodeType128Painter("Hi") })
    }

    @Test
    fun rememberBarcodePainterDrawsTheSymbol() {
        assertEquals(HI, modules { rememberBarcodePainter("Hi", BarcodeFormat.Code128) })
    }

    @Test
    fun compactUsesSetCForFourDigits() {
        assertEquals(DIGITS, modules { code128Painter("1234") })
        // Without compact output the same digits stay in set B, so start, four characters,
        // checksum and stop make seven symbols.
        assertEquals(7 * 11 + 2, Code128Generator.encode("1234", false, null).size)
    }

    @Test
    fun errorsReachOnError() {
        var errors: Int = 0
        val onError: (Throwable) -> Painter = { t: Throwable -> if (t is IllegalArgumentException) errors++; ColorPainter(Color.White) }
        // The lone 3 cannot form a digit pair in set C, so require throws
        // IllegalArgumentException.
        modules { rememberCodeType128Painter("123", forceCodeSet = TypeCode128.C, onError = onError) }
        // The empty message fails the non-empty check, which also throws IllegalArgumentException.
        modules { rememberBarcodePainter("", BarcodeFormat.Code128, onError = onError) }
        assertEquals(2, errors)
    }
}
