/*
 * Holds binary searches over the first size elements of sorted primitive arrays, plus sizing
 * helpers that round a byte count up to a power of two minus 12.
 */
package app.util2

/** An empty immutable `int` array.  */
val EMPTY_INTS = IntArray(0)

/** An empty immutable `long` array.  */
val EMPTY_LONGS = LongArray(0)

/** An empty immutable `Object` array.  */
val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

fun binarySearchInts(array: IntArray, size: Int, value: Int): Int {
  var lo = 0
  var hi = size - 1

  while (lo <= hi) {
    val mid = hi + lo ushr 1
    val midVal = array[mid]

    if (midVal < value) {
      lo = mid + 1
    } else {
      if (midVal <= value) {
        return mid
      }

      hi = mid - 1
    }
  }

  // When the value is not found, the result is the bitwise complement of the insertion point. For
  // [1, 3, 5] with value 4, lo ends at 2, so the result is -3.
  return lo.inv()
}

fun binarySearchLongs(array: LongArray, size: Int, value: Long): Int {
  var lo = 0
  var hi = size - 1

  while (lo <= hi) {
    val mid = hi + lo ushr 1
    val midVal = array[mid]

    if (midVal < value) {
      lo = mid + 1
    } else {
      if (midVal <= value) {
        return mid
      }

      hi = mid - 1
    }
  }

  return lo.inv()
}

fun objectsEqual(a: Any?, b: Any?): Boolean {
  return a == b
}

internal const val MIN_CACHE_SIZE = 4

fun growSize(size: Int): Int {
  for (i in MIN_CACHE_SIZE until Int.SIZE_BITS) {
    // The candidates are 2^i - 12 from i = 4 upward. For example, idealIntArraySize(10) asks
    // growSize(40), which skips 4 and 20, returns 52, and so gives 13 ints.
    val n = (1 shl i) - 12
    if (size <= n) {
      return n
    }
  }

  return size
}

fun idealIntArraySize(size: Int): Int {
  return growSize(4 * size) / 4
}

fun idealLongArraySize(size: Int): Int {
  return growSize(8 * size) / 8
}
