/*
 * Records one weather alert with its source, severity, validity window, and active and announced
 * flags, both defaulting on creation.
 */
package pl.dorrivo.mojrejs.model

data class WeatherAlert(
    val id: String,
    val source: AlertSource,
    val severity: AlertSeverity,
    val title: String,
    val description: String,
    val issuedAt: Long,
    val validFrom: Long,
    val validTo: Long,
    val phenomenon: String = "",
    val active: Boolean = true,
    val announced: Boolean = false,
)
