/*
 * Orders app entries alphabetically by label, ignoring case by comparing lowercased copies.
 */
package store.monych.moonship.ui

import java.util.Comparator
import kotlin.comparisons.compareValues

private class LabelComparator : Comparator<AppEntry> {
    override fun compare(a: AppEntry, b: AppEntry): Int = compareValues(
        a.label.lowercase(), b.label.lowercase(),
    )
}
