/*
 * Orders map entries by their string keys in natural order, ignoring values.
 */
package pl.lorveno.kierowca.ui

import java.util.Comparator

internal class DiagnosticKeyComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(left: Map.Entry<String, *>, right: Map.Entry<String, *>): Int =
        compareValues(left.key, right.key)
}
