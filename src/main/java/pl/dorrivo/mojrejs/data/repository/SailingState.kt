/*
 * Holds one immutable snapshot of the sailing data: boats, voyages and the active one, latest
 * weather, forecast, alerts, global waypoints and any active MobIncident.
 */
package pl.dorrivo.mojrejs.data.repository

import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.MobIncident
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.Waypoint
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.model.WeatherSnapshot

/**
 * Every field has a default, so a no-argument instance is an empty state with loading true and no
 * active voyage; all fields are val, so changes come through copy.
 */
data class SailingState(
    val boats: List<Boat> = emptyList(),
    val voyages: List<Voyage> = emptyList(),
    val activeVoyage: Voyage? = null,
    val activeTrackVersion: Int = 0,
    val latestWeather: WeatherSnapshot? = null,
    val forecast: List<ForecastHour> = emptyList(),
    val alerts: List<WeatherAlert> = emptyList(),
    val globalWaypoints: List<Waypoint> = emptyList(),
    val activeMobIncident: MobIncident? = null,
    val loading: Boolean = true,
)
