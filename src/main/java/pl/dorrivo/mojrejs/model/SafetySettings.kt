package pl.dorrivo.mojrejs.model

/** User-tunable safety thresholds and alert options. */
data class SafetySettings(
    val profile: SafetyProfile = SafetyProfile.STANDARD,
    val strongWindKn: Double = 20.0,
    val gustKn: Double = 25.0,
    val heavyRainMmH: Double = 6.0,
    val poorVisibilityKm: Double = 2.0,
    val pressureDropHpa3h: Double = 5.0,
    val officialImgwAlerts: Boolean = true,
    val monitorWhileMoored: Boolean = true,
    val audibleAlerts: Boolean = true,
    val vibrationAlerts: Boolean = true,
    val spokenAlerts: Boolean = false
)
