/*
 * Lists the kinds a ChecklistItem can have, with PRE_DEPARTURE as its default.
 */
package pl.dorrivo.mojrejs.model

enum class ChecklistKind { PRE_DEPARTURE, BOAT_HANDOVER, CUSTOM }
