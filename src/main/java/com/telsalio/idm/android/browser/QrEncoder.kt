/*
 * Encodes a UTF-8 string as a byte-mode QR symbol at error-correction level L, using the smallest
 * of versions 1 to 10 that fits. encode builds the data bit stream in a BitBuffer. interleave
 * splits it into blocks and appends Reed-Solomon codewords. Function patterns are drawn before the
 * codeword zigzag because placement skips every cell flagged as function. Masks are tried in place
 * and undone by applying them again, which works because masking is an XOR that never touches
 * function cells. Payloads too large for version 10 yield a 21x21 matrix holding only the three
 * finder patterns.
 */
package com.telsalio.idm.android.browser

import kotlin.math.abs
import kotlin.text.Charsets

/**
 * Minimal QR code encoder that produces a BitMatrix using the
 * Reed-Solomon error-correction algorithm for QR versions 1-10
 * (21x21 to 57x57 modules).
 *
 * Supports byte-mode only. Error correction level L.
 */
object QrEncoder {

    /**
     * Square grid stored row-major, so cell (x, y) sits at index y * size + x. A parallel flag
     * array records which cells belong to function patterns.
     */
    class BitMatrix(val size: Int) {
        private val data = BooleanArray(size * size)
        operator fun get(x: Int, y: Int): Boolean = data[y * size + x]
        fun set(x: Int, y: Int, v: Boolean) { data[y * size + x] = v }
        /**
         * True only for cells written through setFunction; drawCodewords and applyMask both skip
         * these cells.
         */
        fun isFunction(x: Int, y: Int): Boolean = function[y * size + x]
        fun setFunction(x: Int, y: Int, v: Boolean) {
            data[y * size + x] = v
            function[y * size + x] = true
        }
        private val function = BooleanArray(size * size)
    }

    fun encode(text: String): BitMatrix {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Example: 17 bytes need 17 + 3 = 20 codewords, more than version 1's 19, so version 2
        // with 34 data codewords is chosen.
        val choice = chooseVersion(bytes.size) ?: return errorMatrix("ERR")
        val (ecBlocks, version) = choice
        val totalCodewords = ecBlocks.totalCodewords
        val dataCodewords = ecBlocks.dataCodewords

        // Build data codewords: mode indicator (4 bits) + length + bytes + padding
        val buffer = BitBuffer()
        buffer.appendBits(0b0100, 4) // byte mode
        // In byte mode the character count field is 8 bits wide up to version 9 and 16 bits from
        // version 10 on.
        val lenBits = if (version <= 9) 8 else 16
        buffer.appendBits(bytes.size, lenBits)
        for (b in bytes) buffer.appendBits(b.toInt() and 0xff, 8)
        // Terminator
        val capacity = dataCodewords * 8
        // The terminator is up to four zero bits, shortened when less capacity remains.
        val term = minOf(4, capacity - buffer.size())
        buffer.appendBits(0, term)
        while (buffer.size() % 8 != 0) buffer.appendBits(0, 1)
        // Pad bytes 0xEC, 0x11 alternating
        var pad = 0xEC
        // Alternating 0xEC and 0x11 fills the remaining data codewords, so buffer.toBytes() is
        // exactly dataCodewords long.
        while (buffer.size() / 8 < dataCodewords) {
            buffer.appendBits(pad, 8)
            pad = if (pad == 0xEC) 0x11 else 0xEC
        }
        // Add EC
        val all = interleave(buffer.toBytes(), ecBlocks)

        // Side length grows by 4 modules per version: 21 for version 1, 57 for version 10.
        val size = version * 4 + 17
        val matrix = BitMatrix(size)
        // Must run before drawCodewords, which places data only in cells not yet flagged as
        // function.
        drawFunctionPatterns(matrix, version)
        drawCodewords(matrix, all)

        // Try all 8 masks, pick lowest penalty
        val bestMask = selectBestMask(matrix, ecBlocks.ecLevelBits)
        applyMask(matrix, bestMask)
        // The format bits for the chosen mask overwrite those left by the last mask trial.
        drawFormatBits(matrix, ecBlocks.ecLevelBits, bestMask)
        if (version >= 7) drawVersionBits(matrix, version)
        return matrix
    }

    // --- Internal defs ---

    private class EcBlocks(
        val totalCodewords: Int,
        val dataCodewords: Int,
        val numBlocks: Int,
        val ecPerBlock: Int,
        val ecLevelBits: Int
    )

    // Version 1..10, Level L
    private val L_TABLE: List<EcBlocks> = listOf(
        EcBlocks(26, 19, 1, 7, 0b01),      // V1
        EcBlocks(44, 34, 1, 10, 0b01),     // V2
        EcBlocks(70, 55, 1, 15, 0b01),     // V3
        EcBlocks(100, 80, 1, 20, 0b01),    // V4
        EcBlocks(134, 108, 1, 26, 0b01),   // V5
        EcBlocks(172, 136, 2, 18, 0b01),   // V6
        EcBlocks(196, 156, 2, 20, 0b01),   // V7
        EcBlocks(242, 194, 2, 24, 0b01),   // V8
        EcBlocks(292, 232, 2, 30, 0b01),   // V9
        EcBlocks(346, 274, 4, 18, 0b01),   // V10
    )

    /**
     * Returns the first entry, paired with its 1-based version, whose data codewords cover the
     * payload plus 3 codewords of overhead (4 for version 10). Returns null when none fits, as for
     * any payload above 270 bytes.
     */
    private fun chooseVersion(payload: Int): Pair<EcBlocks, Int>? {
        for ((i, e) in L_TABLE.withIndex()) {
            val overhead = if (i + 1 <= 9) 3 else 4
            if (payload + overhead <= e.dataCodewords) {
                return e to (i + 1)
            }
        }
        return null
    }

    // --- Reed-Solomon primitive poly 0x11D ---

    private fun reedSolomonGenerator(degree: Int): IntArray {
        // The leading coefficient of 1 is not stored, and the highest remaining degree comes
        // first. Starting from the constant 1 in the last slot, each pass multiplies by (x - root)
        // for root = 2^0 up to 2^(degree-1).
        val gen = IntArray(degree)
        gen[degree - 1] = 1
        var root = 1
        for (i in 0 until degree) {
            for (j in gen.indices) {
                gen[j] = gfMultiply(gen[j], root)
                if (j + 1 < gen.size) gen[j] = gen[j] xor gen[j + 1]
            }
            root = gfMultiply(root, 0x02)
        }
        return gen
    }

    /**
     * Polynomial long division of the data by the generator. Each byte's feedback factor is folded
     * in while the remainder shifts one place left, and the final degree values are the EC
     * codewords.
     */
    private fun reedSolomonRemainder(data: ByteArray, generator: IntArray): ByteArray {
        val degree = generator.size
        val rem = IntArray(degree)
        for (b in data) {
            val factor = (rem[0] xor b.toInt()) and 0xff
            System.arraycopy(rem, 1, rem, 0, degree - 1)
            rem[degree - 1] = 0
            for (i in 0 until degree) rem[i] = rem[i] xor gfMultiply(generator[i], factor)
        }
        return ByteArray(degree) { rem[it].toByte() }
    }

    /**
     * GF(256) product with reducing polynomial 0x11D, taking y's bits from the top. Example: 0x80
     * times 0x02 gives 0x100, reduced to 0x1D.
     */
    private fun gfMultiply(x: Int, y: Int): Int {
        require(x in 0..255 && y in 0..255)
        var z = 0
        for (i in 7 downTo 0) {
            z = ((z ushr 7) * 0x11D) xor (z shl 1) xor (((y ushr i) and 1) * x)
        }
        return z and 0xff
    }

    // --- Interleaving ---

    private fun interleave(data: ByteArray, ecBlocks: EcBlocks): ByteArray {
        val numBlocks = ecBlocks.numBlocks
        val ecPer = ecBlocks.ecPerBlock
        // Example for version 10: 274 data codewords over 4 blocks gives dataPer 68 and
        // shortBlocks 4 - 2 = 2. The blocks hold 68, 68, 69 and 69 data bytes, each followed by 18
        // EC bytes, for 346 in total.
        val dataPer = ecBlocks.dataCodewords / numBlocks
        val shortBlocks = numBlocks - (ecBlocks.dataCodewords % numBlocks)
        // One generator serves every block because all blocks of a version share the same EC
        // length.
        val generator = reedSolomonGenerator(ecPer)
        val blocks = mutableListOf<ByteArray>()
        var offset = 0
        for (b in 0 until numBlocks) {
            val size = if (b < shortBlocks) dataPer else dataPer + 1
            val block = data.copyOfRange(offset, offset + size)
            blocks.add(block + reedSolomonRemainder(block, generator))
            offset += size
        }
        // Interleave data + EC
        val total = ecBlocks.totalCodewords
        val result = ByteArray(total)
        var idx = 0
        // Data bytes are read column by column across blocks. The extra column at index dataPer
        // exists only in the long blocks, which follow the short ones.
        for (col in 0..dataPer) {
            for (b in blocks.indices) {
                if (col < dataPer || b >= shortBlocks) {
                    result[idx++] = blocks[b][col]
                }
            }
        }
        // EC bytes sit at the tail of each block and are interleaved the same way after all data
        // bytes.
        for (col in 0 until ecPer) {
            for (b in blocks.indices) {
                result[idx++] = blocks[b][blocks[b].size - ecPer + col]
            }
        }
        return result
    }

    // --- Function patterns ---

    private fun drawFunctionPatterns(m: BitMatrix, version: Int) {
        // Timing patterns
        for (i in 0 until m.size) {
            // Even-indexed timing modules are dark; the finders drawn next overwrite the parts
            // that overlap the corners.
            val on = (i % 2 == 0)
            m.setFunction(6, i, on)
            m.setFunction(i, 6, on)
        }
        // Finder patterns
        drawFinder(m, 3, 3)
        // Centred 3 modules from the edges, the 9x9 footprint includes the light separator ring,
        // and cells off the grid are clipped.
        drawFinder(m, m.size - 4, 3)
        drawFinder(m, 3, m.size - 4)
        // Alignment patterns
        val align = alignmentCenters(version)
        for (r in align) for (c in align) {
            // Skips centres whose pattern would overlap a finder corner. With version 2 centres 6
            // and 18, only (18, 18) is drawn.
            if ((r <= 8 && c <= 8) || (r <= 8 && c >= m.size - 9) ||
                (r >= m.size - 9 && c <= 8)) continue
            drawAlignment(m, c, r)
        }
        // Reserve format info
        for (i in 0..8) if (i != 6) {
            // Format cells are reserved as light function cells so codewords avoid them. Index 6
            // belongs to the timing row and column and is left alone.
            m.setFunction(i, 8, false)
            m.setFunction(8, i, false)
        }
        for (i in 0..7) {
            // Second format area: 8 cells along row 8 from the right edge and 8 along column 8
            // from the bottom. The dark module drawn next takes the topmost of the column cells.
            m.setFunction(m.size - 1 - i, 8, false)
            m.setFunction(8, m.size - 1 - i, false)
        }
        // Dark module
        m.setFunction(8, m.size - 8, true)
        // Reserve version info for V>=7
        if (version >= 7) {
            // Two 3x6 version areas: columns size-11 to size-9 over rows 0 to 5 at the top right,
            // and the transposed block at the bottom left.
            for (i in 0..5) {
                for (j in 0..2) {
                    m.setFunction(m.size - 11 + j, i, false)
                    m.setFunction(i, m.size - 11 + j, false)
                }
            }
        }
    }

    private fun drawFinder(m: BitMatrix, centerX: Int, centerY: Int) {
        for (dy in -4..4) for (dx in -4..4) {
            val x = centerX + dx; val y = centerY + dy
            if (x < 0 || x >= m.size || y < 0 || y >= m.size) continue
            // Chebyshev distance gives square rings: rings 0, 1 and 3 are dark, while ring 2 and
            // separator ring 4 are light.
            val dist = maxOf(abs(dx), abs(dy))
            val on = dist != 2 && dist != 4
            m.setFunction(x, y, on)
        }
    }

    private fun drawAlignment(m: BitMatrix, centerX: Int, centerY: Int) {
        for (dy in -2..2) for (dx in -2..2) {
            val x = centerX + dx; val y = centerY + dy
            if (x < 0 || x >= m.size || y < 0 || y >= m.size) continue
            // Dark centre, light ring at distance 1, dark outer ring at distance 2.
            val dist = maxOf(abs(dx), abs(dy))
            m.setFunction(x, y, dist != 1)
        }
    }

    /**
     * These values serve both as row and column coordinates; version 1 has no alignment pattern.
     */
    private fun alignmentCenters(version: Int): IntArray = when (version) {
        1 -> intArrayOf()
        2 -> intArrayOf(6, 18)
        3 -> intArrayOf(6, 22)
        4 -> intArrayOf(6, 26)
        5 -> intArrayOf(6, 30)
        6 -> intArrayOf(6, 34)
        7 -> intArrayOf(6, 22, 38)
        8 -> intArrayOf(6, 24, 42)
        9 -> intArrayOf(6, 26, 46)
        10 -> intArrayOf(6, 28, 50)
        else -> intArrayOf()
    }

    /**
     * Fills non-function cells in two-column strips from the right edge, alternating direction and
     * skipping timing column 6. Bits go most significant first, and cells left over after the data
     * runs out stay light.
     */
    private fun drawCodewords(m: BitMatrix, data: ByteArray) {
        var bitIdx = 0
        var right = m.size - 1
        while (right >= 1) {
            if (right == 6) right--
            for (vert in 0 until m.size) {
                for (j in 0..1) {
                    val x = right - j
                    // A strip runs bottom to top when bit 1 of right + 1 is clear. For size 21,
                    // right = 20 gives 21 and 2 == 0, so the first strip goes upward.
                    val y = if (((right + 1) and 2) == 0) m.size - 1 - vert else vert
                    if (!m.isFunction(x, y)) {
                        if (bitIdx < data.size * 8) {
                            val bit = ((data[bitIdx ushr 3].toInt() ushr (7 - (bitIdx and 7))) and 1) == 1
                            m.set(x, y, bit)
                            bitIdx++
                        }
                    }
                }
            }
            right -= 2
        }
    }

    // --- Masking ---

    private fun applyMask(m: BitMatrix, mask: Int) {
        // Toggles data cells where the mask formula holds, so applying the same mask twice
        // restores the matrix.
        for (y in 0 until m.size) for (x in 0 until m.size) {
            if (m.isFunction(x, y)) continue
            val invert = when (mask) {
                0 -> (x + y) % 2 == 0
                1 -> y % 2 == 0
                2 -> x % 3 == 0
                3 -> (x + y) % 3 == 0
                4 -> (x / 3 + y / 2) % 2 == 0
                5 -> (x * y) % 2 + (x * y) % 3 == 0
                6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
                7 -> (((x + y) % 2) + (x * y) % 3) % 2 == 0
                else -> false
            }
            if (invert) m.set(x, y, !m.get(x, y))
        }
    }

    /**
     * Applies, scores and re-applies each mask. The strict comparison keeps the lowest-numbered
     * mask among ties.
     */
    private fun selectBestMask(m: BitMatrix, ec: Int): Int {
        var best = 0; var bestScore = Int.MAX_VALUE
        for (mask in 0..7) {
            applyMask(m, mask)
            drawFormatBits(m, ec, mask)
            val score = penalty(m)
            applyMask(m, mask) // undo
            if (score < bestScore) { bestScore = score; best = mask }
        }
        return best
    }

    private fun penalty(m: BitMatrix): Int {
        // Very simplified penalty: distance of the dark-module percentage from 50%
        var dark = 0
        for (y in 0 until m.size) for (x in 0 until m.size) if (m.get(x, y)) dark++
        val total = m.size * m.size
        // Integer division truncates: 200 dark cells out of 441 gives 45, a penalty of 5.
        val ratio = (dark * 100) / total
        return abs(ratio - 50)
    }

    private fun drawFormatBits(m: BitMatrix, ec: Int, mask: Int) {
        // Two EC-level bits and three mask bits are extended by a 10-bit BCH remainder over 0x537,
        // then XORed with 0x5412.
        val data = (ec shl 3) or mask
        var rem = data
        for (i in 0 until 10) rem = ((rem ushr 9) * 0x537) xor (rem shl 1)
        val bits = ((data shl 10) or rem) xor 0x5412
        // Place
        for (i in 0..5) m.set(8, i, bitOf(bits, i))
        m.set(8, 7, bitOf(bits, 6))
        m.set(8, 8, bitOf(bits, 7))
        m.set(7, 8, bitOf(bits, 8))
        for (i in 9..14) m.set(14 - i, 8, bitOf(bits, i))
        // The second copy puts bits 0 to 7 leftwards from the right edge of row 8, and bits 8 to
        // 14 down column 8 to the bottom row.
        for (i in 0..7) m.set(m.size - 1 - i, 8, bitOf(bits, i))
        for (i in 8..14) m.set(8, m.size - 15 + i, bitOf(bits, i))
    }

    private fun bitOf(v: Int, i: Int): Boolean = ((v ushr i) and 1) == 1

    private fun drawVersionBits(m: BitMatrix, version: Int) {
        var rem = version
        // The 6-bit version number plus a 12-bit BCH remainder over 0x1F25 gives 18 bits.
        for (i in 0 until 12) rem = ((rem ushr 11) * 0x1F25) xor (rem shl 1)
        val bits = (version shl 12) or rem
        for (i in 0 until 18) {
            val bit = bitOf(bits, i)
            // Bit i goes to column size-11 + i % 3, row i / 3, and is mirrored across the diagonal
            // for the bottom-left block.
            val x = m.size - 11 + i % 3
            val y = i / 3
            m.setFunction(x, y, bit)
            m.setFunction(y, x, bit)
        }
    }

    private fun errorMatrix(msg: String): BitMatrix {
        val m = BitMatrix(21)
        drawFinder(m, 3, 3); drawFinder(m, 17, 3); drawFinder(m, 3, 17)
        return m
    }

    // --- Bit buffer ---

    class BitBuffer {
        private val bytes = mutableListOf<Byte>()
        private var bitsInLast = 0

        /**
         * Appends the low count bits of value, most significant first, filling each byte from bit
         * 7. bitsInLast counts the bits used in the last byte, where 0 means that byte is full or
         * the list is empty.
         */
        fun appendBits(value: Int, count: Int) {
            for (i in count - 1 downTo 0) {
                if (bitsInLast == 0) bytes.add(0)
                val bit = (value ushr i) and 1
                bytes[bytes.size - 1] =
                    (bytes[bytes.size - 1].toInt() or (bit shl (7 - bitsInLast))).toByte()
                bitsInLast = (bitsInLast + 1) % 8
            }
        }

        /**
         * Example: after 12 bits there are 2 bytes and bitsInLast is 4, so the size is 16 - 4 =
         * 12.
         */
        fun size(): Int = bytes.size * 8 - if (bitsInLast == 0) 0 else (8 - bitsInLast)

        fun toBytes(): ByteArray = bytes.toByteArray()
    }
}
