/*
 * Records one typed event within a voyage, optionally tied to a stage and a position.
 */
package pl.dorrivo.mojrejs.model

/**
 * occurredAt defaults to the epoch milliseconds at construction, and each coordinate may be null
 * on its own.
 */
data class VoyageEvent(
    val id: Long = 0,
    val voyageId: Long,
    val stageId: Long? = null,
    val type: EventType,
    val title: String,
    val notes: String = "",
    val occurredAt: Long = System.currentTimeMillis(),
    val latitude: Double? = null,
    val longitude: Double? = null,
)
