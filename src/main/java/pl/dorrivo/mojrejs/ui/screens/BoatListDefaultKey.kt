package pl.dorrivo.mojrejs.ui.screens

// Default per-item value for the boat list: always null.
internal val BoatListDefaultKey: (Any?) -> Any? = { null }
