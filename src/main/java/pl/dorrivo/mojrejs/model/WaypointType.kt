/*
 * Lists the five kinds a waypoint can have; a Waypoint defaults to WAYPOINT.
 */
package pl.dorrivo.mojrejs.model

enum class WaypointType {
    WAYPOINT,
    PORT,
    ANCHORAGE,
    FAVORITE,
    HAZARD,
}
