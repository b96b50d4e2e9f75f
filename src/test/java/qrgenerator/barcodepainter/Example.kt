package qrgenerator.barcodepainter

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.renderComposeScene
import java.io.File
import org.jetbrains.skia.Image

/**
 * Renders [painter] over a white [width] × [height] image.
 */
internal fun render(width: Int, height: Int, painter: @Composable () -> Painter): Image = renderComposeScene(width, height) {
    // The layout has no children and a fixed size; the white fill under the painter makes light
    // modules read as white.
    Layout(Modifier.drawBehind { drawRect(Color.White) }.paint(painter())) { _, _ -> layout(width, height) {} }
}

/**
 * Writes the Code 128 barcode of `args[0]` to the PNG file `args[1]`.
 */
public fun main(args: Array<String>) {
    // args[1] is the output path, and encodeToData writes PNG by default.
    File(args[1]).writeBytes(render(600, 150) { rememberBarcodePainter(args[0], BarcodeFormat.Code128) }.encodeToData()!!.bytes)
}
