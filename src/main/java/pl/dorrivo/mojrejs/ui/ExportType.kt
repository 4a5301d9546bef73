/*
 * Enumerates the six export formats, including a zipped voyage bundle.
 */
package pl.dorrivo.mojrejs.ui

enum class ExportType { PDF, GPX, KML, CSV, VOYAGE_ZIP, POSTER_A3 }
