package app.util

private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

/**
 * Copies this collection into a new array that is exactly as long as the number of elements
 * the iterator returned.
 */
internal fun Collection<*>.toObjectArray(): Array<Any?> {
    val size = size
    if (size == 0) {
        // Every empty collection gets this one shared zero-length array, so callers can't rely on
        // a fresh instance.
        return EMPTY_ARRAY
    }
    val iterator = iterator()
    // The reported size may not match what the iterator actually yields
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // grow by about half, capped just below the largest possible array size
            var newSize = i * 3 + 1 ushr 1
            // No growth was possible. Jump to the cap once, and throw if the array is already
            // there.
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2)
                    throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            // The iterator ended before the reported size, so trim to the i elements actually
            // read.
            if (!iterator.hasNext()) return result.copyOf(i)
        }
    }
}

/**
 * Copies elements of this collection to the specified [array].
 * If the array is too small to hold all elements, allocates a new array of the same runtime type.
 * If the elements fit into [array] with room to spare, the element after the last copied one is set to `null`.
 *
 * @throws ArrayStoreException if the runtime type of [array] is not a supertype of the runtime type of every element in this collection.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Collection<T>.copyToArray(array: Array<T>): Array<T> {
    val size = size
    if (size == 0) {
        // With no elements, a non-empty caller array gets null at index 0 to mark the end.
        if (array.isNotEmpty()) array[0] = null as T
        return array
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null as T
        return array
    }
    // A new array takes the caller array's component type, so element stores are checked against
    // that type.
    var result: Array<T> =
        if (size <= array.size) array else java.lang.reflect.Array.newInstance(
            array.javaClass.componentType,
            size
        ) as Array<T>
    var i = 0
    @Suppress("UNCHECKED_CAST")
    while (true) {
        result[i++] = iterator.next() as T
        if (i >= result.size) {
            // When the caller's array is exactly filled, it is returned with no trailing null.
            if (!iterator.hasNext()) return result
            // grow by about half, capped just below the largest possible array size
            var newSize = i * 3 + 1 ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2)
                    throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize) as Array<T>
        } else {
            if (!iterator.hasNext()) {
                // The null terminator is written only into the caller's own array. A grown or
                // allocated array is trimmed to i instead.
                if (result === array) {
                    @Suppress("UNCHECKED_CAST")
                    array[i] = null as T
                    return result
                }
                return result.copyOf(i) as Array<T>
            }
        }
    }
}
