/*
 * Turns a text message into the dark and light modules of a Code 128 symbol. encode walks the
 * message once and picks a code set at each position. It adds a start or switch symbol whenever
 * the set changes, then one value per character or per digit pair. Finally it appends a weighted
 * checksum and the stop symbol, and expands every symbol through the PATTERNS table into eleven
 * modules.
 */
package qrgenerator.barcodepainter

/**
 * The three code sets of Code 128.
 */
public enum class TypeCode128 { A, B, C }

/**
 * Encodes text in Code 128 (ISO/IEC 15417).
 */
internal object Code128Generator {
    // Symbols 0 to 106, eleven modules in three hex digits each; stop adds two dark modules.
    private const val PATTERNS: String =
        "6CC66C66649848C44C4C84C446464864462459C4DC4CE5CC4EC4E667265C64E6E467476E74C72C7267647347" +
            "326D86C66365184584465884684626886286225B858E46E5D85C647677668E62E6E86E26EE75874671676876" +
            "271A77A64278A53050C4B048642C4265905844D04C24344326126507BA61447A53C4BC49E5E44F44F27A4794" +
            "7926DE6F67B657851E45E5E85E27A87A25DE5EE75E7AE68469069C63A"

    /**
     * Returns the modules of the whole symbol, true for dark, without quiet zone.
     */
    fun encode(message: String, preferCompact: Boolean, forceCodeSet: TypeCode128?): BooleanArray {
        require(message.isNotEmpty()) { "Empty message" }
        val symbols: MutableList<Int> = mutableListOf()
        var set: TypeCode128? = null
        var i: Int = 0
        while (i < message.length) {
            val code: Int = message[i].code
            val digits: Int = message.drop(i).takeWhile { c: Char -> c in '0'..'9' }.length
            // Without a forced set, digit runs go to set C only when compact output is wanted.
            // Four digits are needed to enter C, but two are enough to stay there, so "12345"
            // gives 12 and 34 in C, then a switch to B for the 5.
            val next: TypeCode128 = forceCodeSet ?: when {
                preferCompact && digits >= (if (set == TypeCode128.C) 2 else 4) -> TypeCode128.C
                code < 32 -> TypeCode128.A
                else -> TypeCode128.B
            }
            // Start symbols are 103, 104 and 105 for A, B and C; switches inside the symbol are
            // 101, 100 and 99.
            if (next != set) symbols += if (set == null) 103 + next.ordinal else 101 - next.ordinal
            set = next
            // Set A holds codes 0 to 95 and set B codes 32 to 127; set C needs a digit pair, so a
            // forced C fails on a lone trailing digit.
            require(if (next == TypeCode128.C) digits >= 2 else code - 32 * next.ordinal in 0..95) {
                "Code set $next cannot hold '${message[i]}'"
            }
            // The pre-increment ends the substring two past the old i. (code + 64) % 96 maps space
            // to 0 and control codes 0 to 31 to 64 to 95.
            symbols += if (next == TypeCode128.C) message.substring(i, ++i + 1).toInt() else (code + 64) % 96
            i++
        }
        // The start symbol and the first data symbol both weigh 1; later symbols weigh their
        // index.
        val checksum: Int = symbols.withIndex().sumOf { (k: Int, value: Int) -> value * maxOf(k, 1) } % 103
        return (symbols + checksum + 106).flatMap { symbol: Int ->
            val bits: Int = PATTERNS.substring(symbol * 3, symbol * 3 + 3).toInt(16)
            // Reads the eleven low bits, most significant first.
            List(11) { b: Int -> bits shr (10 - b) and 1 == 1 }
        }.plus(listOf(true, true)).toBooleanArray()
    }
}
