/*
 * Holds one named point with its kind, position, notes and order, optionally tied to a voyage.
 */
package pl.dorrivo.mojrejs.model

/**
 * createdAt takes the clock time at construction, and copy() keeps the earlier value.
 */
data class Waypoint(
    val id: Long = 0,
    val voyageId: Long? = null,
    val name: String,
    val type: WaypointType = WaypointType.WAYPOINT,
    val latitude: Double,
    val longitude: Double,
    val notes: String = "",
    val sequence: Int = 0,
    val isActiveTarget: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
