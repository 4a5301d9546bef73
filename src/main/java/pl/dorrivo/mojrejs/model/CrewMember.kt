package pl.dorrivo.mojrejs.model

/**
 * Członek załogi przypisany do rejsu.
 */
data class CrewMember(
    val id: Long = 0,
    val voyageId: Long,
    val name: String,
    val role: String = "Załoga",
    val phone: String = "",
    val emergencyContact: String = "",
    val notes: String = "",
    val sortOrder: Int = 0,
)
