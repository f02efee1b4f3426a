/*
 * Serializes primitive arrays as lists through kotlinx-serialization. Subclasses supply the size,
 * the element writing and the element reading. deserialize wraps an empty array in a builder,
 * feeds each decoded element to readElement, and finishes with build. A growable BooleanArray
 * builder is included.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Collects decoded elements; [build] returns the finished array. */
abstract class PrimitiveArrayBuilder<A> {
    abstract fun build(): A
}

/** A primitive array as a list of its elements, on kotlinx-serialization's public API. */
abstract class BaseArraySerializer<E, A, B : PrimitiveArrayBuilder<A>>(element: KSerializer<E>) : KSerializer<A> {
    /**
     * Borrowing the list descriptor makes the encoded form the same as a List of the element type.
     */
    override val descriptor: SerialDescriptor = ListSerializer(element).descriptor

    abstract fun readElement(decoder: CompositeDecoder, index: Int, builder: B, checkIndex: Boolean)
    abstract fun toBuilder(content: A): B
    abstract fun empty(): A
    abstract fun writeContent(encoder: CompositeEncoder, content: A, size: Int)
    abstract fun collectionSize(content: A): Int

    override fun serialize(encoder: Encoder, value: A) {
        val size = collectionSize(value)
        val composite = encoder.beginCollection(descriptor, size)
        writeContent(composite, value, size)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): A {
        val builder = toBuilder(empty())
        val composite = decoder.beginStructure(descriptor)
        // Sequential decoders give the size up front and the elements in order, so indexes 0 to
        // size-1 are passed without checks. Otherwise indexes arrive one by one until DECODE_DONE,
        // and readElement is asked to check each one.
        if (composite.decodeSequentially()) {
            repeat(composite.decodeCollectionSize(descriptor)) { readElement(composite, it, builder, false) }
        } else {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                readElement(composite, index, builder, true)
            }
        }
        composite.endStructure(descriptor)
        return builder.build()
    }
}

class BooleanArrayBuilder(private var buffer: BooleanArray) : PrimitiveArrayBuilder<BooleanArray>() {
    /**
     * Writing starts after any initial contents, so the array handed to the constructor is kept as
     * a prefix.
     */
    private var position = buffer.size

    fun append(value: Boolean) {
        // When full, the buffer at least doubles, with a floor of 10: an empty buffer grows to 10,
        // then 20, then 40.
        if (position == buffer.size) buffer = buffer.copyOf(maxOf(10, buffer.size * 2))
        buffer[position++] = value
    }

    /**
     * Trims the spare capacity: three appends to an empty builder leave a 10-slot buffer and yield
     * a 3-element array.
     */
    override fun build() = buffer.copyOf(position)
}
