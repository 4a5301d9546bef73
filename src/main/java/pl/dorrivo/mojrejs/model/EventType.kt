/*
 * Enumerates the fourteen categories a voyage log event can be tagged with.
 */
package pl.dorrivo.mojrejs.model

/**
 * Typy zdarzeń dziennika rejsu.
 */
enum class EventType {
    PORT,
    ANCHORAGE,
    PHOTO,
    NOTE,
    WEATHER,
    LOCK,
    BRIDGE,
    FUEL,
    FAILURE,
    MOB,
    MAINTENANCE,
    CREW_CHANGE,
    CHECKLIST,
    OTHER,
}
