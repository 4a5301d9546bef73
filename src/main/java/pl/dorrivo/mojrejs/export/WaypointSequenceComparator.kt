/*
 * Orders waypoints by ascending sequence value, using compareValues.
 */
package pl.dorrivo.mojrejs.export

import pl.dorrivo.mojrejs.model.Waypoint

internal class WaypointSequenceComparator : Comparator<Waypoint> {
    override fun compare(a: Waypoint, b: Waypoint) = compareValues(a.sequence, b.sequence)
}
