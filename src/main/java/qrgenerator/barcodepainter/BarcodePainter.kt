/*
 * Turns a text message into a Compose Painter that draws a Code 128 barcode.
 * Code128Generator.encode yields a BooleanArray of modules, true for dark. BarcodePainter keeps
 * that array, and at each draw asks a PathGenerator for a Path sized to the draw area, then fills
 * it with the brush. The composable helpers wrap creation in remember so encoding reruns only when
 * their keys change, and hand any thrown error to onError, which by default rethrows. The default
 * generator draws each dark module as a full-height rectangle of equal width.
 */
package qrgenerator.barcodepainter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisallowComposableCalls
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * Makes the [Path] of barcode modules, true for dark, at a size.
 */
public typealias PathGenerator = (Size, BooleanArray) -> Path

/**
 * A [Painter] that fills with [brush] the path that [builder] makes of [barcodeData].
 */
public class BarcodePainter(
    private val barcodeData: BooleanArray,
    private val brush: Brush,
    private val builder: PathGenerator
) : Painter() {
    /**
     * An unspecified size gives the barcode no natural size, so it stretches to whatever bounds
     * the layout gives it.
     */
    override val intrinsicSize: Size = Size.Unspecified

    override fun DrawScope.onDraw() {
        // The path is rebuilt on every draw from the current size, so a resize needs no new
        // painter.
        drawPath(builder(size, barcodeData), brush)
    }
}

/**
 * The formats that this library draws.
 */
public enum class BarcodeFormat { Code128 }

/**
 * Makes the [Painter] of a barcode.
 */
public interface PainterFactory {
    public fun createPainter(content: String, format: BarcodeFormat, brush: Brush, pathGenerator: PathGenerator): Painter
}

/**
 * The [PainterFactory] of [rememberBarcodePainter].
 */
public class DefaultPainterFactory : PainterFactory {
    override fun createPainter(content: String, format: BarcodeFormat, brush: Brush, pathGenerator: PathGenerator): Painter =
        when (format) {
            // The when is exhaustive over the enum, so a new format needs a branch here before
            // this compiles.
            BarcodeFormat.Code128 -> code128Painter(content, brush, builder = pathGenerator)
        }
}

/**
 * Create and remember a [BarcodePainter].
 */
@Composable
public fun rememberBarcodePainter(
    content: String,
    format: BarcodeFormat,
    brush: Brush = SolidColor(Color.Black),
    onError: @DisallowComposableCalls (Throwable) -> Painter = { throw it },
    pathGenerator: @DisallowComposableCalls PathGenerator = ::defaultBarcodePathGenerator,
    factory: PainterFactory = DefaultPainterFactory()
): Painter = remember(content, format, brush) {
    // Only content, format and brush key the remember; a different factory, onError or
    // pathGenerator passed on recomposition is not used until one of those keys changes.
    try {
        factory.createPainter(content, format, brush, pathGenerator)
    } catch (t: Throwable) {
        // The painter onError returns is cached as if it were the barcode, under the same keys.
        onError(t)
    }
}

@PublishedApi
@Stable
internal fun defaultBarcodePathGenerator(dimensions: Size, barcodeData: BooleanArray): Path {
    return Path()
        .apply {
            val barHeight: Float = dimensions.height
            // Each module gets an equal share of the width: 300 px over 100 modules gives 3 px, so
            // module 5 spans 15 to 18.
            val barWidth: Float = dimensions.width / barcodeData.size
            barcodeData.forEachIndexed { i: Int, isDark: Boolean ->
                if (!isDark) {
                    // Light modules add nothing, so their gaps show whatever lies behind the
                    // painter; an empty array leaves the path empty.
                    return@forEachIndexed
                }
                addRect(
                    Rect(
                        left = (i * barWidth),
                        top = 0f,
                        right = ((i + 1) * barWidth),
                        bottom = barHeight
                    )
                )
            }
        }
}

/**
 * Creates a Painter instance from [Code128Generator.encode]. Composable version.
 */
@Composable
public fun rememberCodeType128Painter(
    data: String,
    brush: Brush = SolidColor(Color.Black),
    compact: Boolean = true,
    forceCodeSet: TypeCode128? = null,
    onError: @DisallowComposableCalls (Throwable) -> Painter = { throw it },
    builder: @DisallowComposableCalls PathGenerator = ::defaultBarcodePathGenerator
): Painter {
    // This state holds the newest builder without making it a remember key.
    val updatedBuilder: PathGenerator by rememberUpdatedState(newValue = builder)
    return remember(data, brush, forceCodeSet) {
        try {
            // The lambda reads updatedBuilder at draw time, so a new builder takes effect without
            // encoding the data again.
            code128Painter(data, brush, compact, forceCodeSet) { size: Size, barcodeData: BooleanArray -> updatedBuilder(size, barcodeData) }
        } catch (t: Throwable) {
            onError(t)
        }
    }
}

/**
 * Creates a Painter instance from [Code128Generator.encode].
 *
 * @param builder function that takes the barcode size and data, and returns a [Path].
 * By default [defaultBarcodePathGenerator] is used.
 */
@Stable
public fun code128Painter(
    data: String,
    brush: Brush = SolidColor(Color.Black),
    compact: Boolean = true,
    codeSet: TypeCode128? = null,
    builder: PathGenerator = ::defaultBarcodePathGenerator
): BarcodePainter = BarcodePainter(
    barcodeData = Code128Generator.encode(
        message = data,
        preferCompact = compact,
        forceCodeSet = codeSet
    ),
    brush = brush,
    builder = builder
)
