/*
 * Orders crew members by ascending sortOrder, using Kotlin's compareValues.
 */
package pl.dorrivo.mojrejs.export

import pl.dorrivo.mojrejs.model.CrewMember

internal class CrewMemberComparator : Comparator<CrewMember> {
    override fun compare(a: CrewMember, b: CrewMember) = compareValues(a.sortOrder, b.sortOrder)
}
