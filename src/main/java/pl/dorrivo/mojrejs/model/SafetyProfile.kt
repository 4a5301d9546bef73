/*
 * Four profile values: FAMILY, STANDARD and SPORT, plus a separate CUSTOM.
 */
package pl.dorrivo.mojrejs.model

enum class SafetyProfile { FAMILY, STANDARD, SPORT, CUSTOM }
