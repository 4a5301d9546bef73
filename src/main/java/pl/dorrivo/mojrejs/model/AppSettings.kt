/*
 * Groups safety and UI settings, each defaulting to its no-argument instance.
 */
package pl.dorrivo.mojrejs.model

data class AppSettings(
    val safety: SafetySettings = SafetySettings(),
    val ui: UiSettings = UiSettings()
)
