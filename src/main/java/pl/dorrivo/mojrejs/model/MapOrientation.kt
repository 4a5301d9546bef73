/*
 * Two orientation values for a map: north kept up, or course kept up.
 */
package pl.dorrivo.mojrejs.model

enum class MapOrientation { NORTH_UP, COURSE_UP }
