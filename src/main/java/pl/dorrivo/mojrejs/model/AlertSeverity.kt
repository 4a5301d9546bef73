/*
 * Four alert levels; enum order runs from INFO up to RED.
 */
package pl.dorrivo.mojrejs.model

enum class AlertSeverity { INFO, YELLOW, ORANGE, RED }
