package pl.dorrivo.mojrejs.ui.screens

// Default per-item value for the boat list: always null.
private val BoatListDefaultKey: (Any?) -> Any? = { null }
