/*
 * Holds the app's navigation route patterns, whose placeholders such as {voyageId}, {boatId} and
 * {eventId} the navigation graph fills from the path, and builder functions that turn concrete ids
 * into matching addresses. Each builder must produce exactly the shape of its pattern, so changing
 * a pattern means changing its builder too.
 */
package pl.dorrivo.mojrejs.ui

/** Trasy nawigacji aplikacji wraz z funkcjami budującymi konkretne adresy. */
internal object Routes {
    const val HOME = "home"
    const val MORE = "more"
    const val SETTINGS = "settings"
    const val MAP = "map"
    const val VOYAGE_DETAIL = "voyage/{voyageId}"
    const val VOYAGE_NEW = "voyage/new"
    const val VOYAGE_EDIT = "voyage/{voyageId}/edit"
    const val MAP_VOYAGE = "voyage/{voyageId}/map"
    const val VOYAGE_REPLAY = "voyage/{voyageId}/replay"
    const val VOYAGE_ANIMATION = "voyage/{voyageId}/animation"
    const val EVENT_NEW = "voyage/{voyageId}/event/new"
    /**
     * The voyage id is a query argument here, not a path segment, so the bare "cockpit" route
     * built below still matches this pattern.
     */
    const val COCKPIT = "cockpit?voyageId={voyageId}"
    const val EVENT_EDIT = "voyage/{voyageId}/event/{eventId}"
    const val CHECKLIST = "checklist/{voyageId}"
    const val BACKUP = "backup"
    const val OFFLINE_MAPS = "offline-maps"
    const val WEATHER = "weather"
    const val BOATS = "boats"
    const val BOAT_NEW = "boat/new"
    const val BOAT_EDIT = "boat/{boatId}"
    const val ABOUT = "about"
    const val EMERGENCY = "emergency"
    const val MOB = "mob"

    fun boatEdit(id: Long) = "boat/$id"
    fun voyageDetail(id: Long) = "voyage/$id"
    fun voyageEdit(id: Long) = "voyage/$id/edit"
    fun mapVoyage(id: Long) = "voyage/$id/map"
    fun voyageReplay(id: Long) = "voyage/$id/replay"
    fun voyageAnimation(id: Long) = "voyage/$id/animation"
    fun eventNew(id: Long) = "voyage/$id/event/new"
    /**
     * Only a positive id is appended: cockpit(5) gives "cockpit?voyageId=5", while cockpit(),
     * cockpit(null) and cockpit(0) all give "cockpit".
     */
    fun cockpit(id: Long? = null) = if (id != null && id > 0) "cockpit?voyageId=$id" else "cockpit"

    fun eventEdit(voyageId: Long, eventId: Long) = "voyage/$voyageId/event/$eventId"

    /**
     * The path segment cannot be left empty, so a null voyage id is written as -1: checklist(null)
     * gives "checklist/-1".
     */
    fun checklist(voyageId: Long?) = "checklist/${voyageId ?: -1L}"
}
