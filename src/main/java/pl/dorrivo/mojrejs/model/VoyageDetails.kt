/*
 * Holds one voyage together with its nullable boat and the lists of records linked to it.
 */
package pl.dorrivo.mojrejs.model

/**
 * Five lists must be passed; the six later lists default to empty when omitted.
 */
data class VoyageDetails(
    val voyage: Voyage,
    val boat: Boat?,
    val stages: List<Stage>,
    val track: List<TrackPoint>,
    val events: List<VoyageEvent>,
    val photos: List<EventPhoto>,
    val alerts: List<WeatherAlert>,
    val boatPhotos: List<BoatPhoto> = emptyList(),
    val crewMembers: List<CrewMember> = emptyList(),
    val waypoints: List<Waypoint> = emptyList(),
    val mobIncidents: List<MobIncident> = emptyList(),
    val weatherHistory: List<WeatherSnapshot> = emptyList(),
    val checklist: List<ChecklistItem> = emptyList(),
)
