package pl.dorrivo.mojrejs.model

/**
 * Pozycja checklisty — pod rejs, pod jacht albo własna.
 */
data class ChecklistItem(
    val id: Long = 0,
    val voyageId: Long? = null,
    val boatId: Long? = null,
    val kind: ChecklistKind = ChecklistKind.PRE_DEPARTURE,
    val label: String,
    val checked: Boolean = false,
    val sortOrder: Int = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)
