package pl.dorrivo.mojrejs.model

/** App-wide visual theme. */
enum class ThemeMode { SYSTEM, LIGHT, DARK, DECK, NIGHT_RED }
