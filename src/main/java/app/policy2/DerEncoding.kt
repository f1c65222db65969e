/*
 * DER pieces for the self-signed certificate that the debugging key is presented with, and for
 * its UTCTime validity dates.
 */
package app.policy2

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * Writes the tag byte, then the DER length, then the value. A length below 128 takes one byte. A
 * longer length is written as 0x80 OR the number of length bytes, followed by those bytes
 * big-endian. For example, a 300-byte value gets the length 82 01 2C.
 */
fun encodeTlv(tag: Int, value: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(tag)
    val length = value.size
    if (length < 0x80) {
        out.write(length)
    } else {
        // BigInteger adds a zero sign byte when the top bit is set. For 200 it gives 00 C8, which
        // is trimmed to C8 and written as 81 C8.
        val lengthBytes = BigInteger.valueOf(length.toLong()).toByteArray().dropWhile { it == 0.toByte() }
        out.write(0x80 or lengthBytes.size)
        lengthBytes.forEach { out.write(it.toInt()) }
    }
    out.write(value)
    return out.toByteArray()
}

fun encodeSequence(vararg parts: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    parts.forEach { out.write(it) }
    return encodeTlv(0x30, out.toByteArray())
}

/**
 * BigInteger gives the minimal two's-complement bytes that DER INTEGER needs. For example, 128
 * becomes 00 80, so it is not read back as negative.
 */
fun encodeInteger(value: Long): ByteArray = encodeTlv(0x02, BigInteger.valueOf(value).toByteArray())

fun encodeOid(oid: String): ByteArray {
    val arcs = oid.split('.').map { it.toLong() }
    val out = ByteArrayOutputStream()
    // DER packs the first two arcs into one value, 40 times the first plus the second. So
    // "1.2.840" encodes the values 42 and 840.
    val values = listOf(arcs[0] * 40 + arcs[1]) + arcs.drop(2)
    for (arc in values) {
        val groups = ArrayList<Int>()
        var rest = arc
        // Splits each value into 7-bit groups, low group first. The do-while makes an arc of 0
        // still write one zero byte.
        do {
            groups.add((rest and 0x7F).toInt())
            rest = rest shr 7
        } while (rest > 0)
        // Groups are written high first, with bit 0x80 set on every group but the last. For
        // example, 840 = 6*128 + 72 becomes 86 48.
        for (i in groups.indices.reversed()) {
            out.write(if (i > 0) groups[i] or 0x80 else groups[i])
        }
    }
    return encodeTlv(0x06, out.toByteArray())
}
