/*
 * Two alert origins, FORECAST and IMGW, as plain constants.
 */
package pl.dorrivo.mojrejs.model

enum class AlertSource { FORECAST, IMGW }
