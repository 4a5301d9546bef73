package pl.dorrivo.mojrejs.model

/**
 * What a log event stands for in the voyage animation. A PORT event is written when the boat
 * moors, so it ends a leg.
 */
enum class EventKind { START, FINISH, ANCHOR, STORM, BREAKDOWN, OTHER }

val VoyageEvent.kind: EventKind
    get() = when (type) {
        EventType.PORT -> EventKind.FINISH
        EventType.ANCHORAGE -> EventKind.ANCHOR
        EventType.WEATHER -> EventKind.STORM
        EventType.FAILURE -> EventKind.BREAKDOWN
        else -> EventKind.OTHER
    }
