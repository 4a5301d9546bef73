/*
 * Orders checklist items by ascending sortOrder, using Kotlin's compareValues.
 */
package pl.dorrivo.mojrejs.export

import pl.dorrivo.mojrejs.model.ChecklistItem

internal class ChecklistItemComparator : Comparator<ChecklistItem> {
    override fun compare(a: ChecklistItem, b: ChecklistItem) = compareValues(a.sortOrder, b.sortOrder)
}
