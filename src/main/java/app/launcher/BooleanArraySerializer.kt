/*
 * Encodes and decodes a BooleanArray as a run of Boolean elements by overriding the
 * BaseArraySerializer hooks; decoding appends each element to a BooleanArrayBuilder in arrival
 * order.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object BooleanArraySerializer : BaseArraySerializer<Boolean, BooleanArray, BooleanArrayBuilder>(Boolean.serializer()), KSerializer<BooleanArray> {
    override fun readElement(decoder: CompositeDecoder, index: Int, builder: BooleanArrayBuilder, checkIndex: Boolean) {
        // The index only locates the element in the decoder, and checkIndex is unused.
        builder.append(decoder.decodeBooleanElement(descriptor, index))
    }

    override fun toBuilder(content: BooleanArray): BooleanArrayBuilder {
        return BooleanArrayBuilder(content)
    }

    override fun empty(): BooleanArray {
        return BooleanArray(0)
    }

    /**
     * Only the first size entries are written, so a size of 0 writes nothing and a size above
     * content.size throws.
     */
    override fun writeContent(encoder: CompositeEncoder, content: BooleanArray, size: Int) {
        for (i in 0 until size) {
            encoder.encodeBooleanElement(descriptor, i, content[i])
        }
    }

    override fun collectionSize(content: BooleanArray): Int {
        return content.size
    }
}
