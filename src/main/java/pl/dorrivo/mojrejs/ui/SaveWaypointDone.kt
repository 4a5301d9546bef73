package pl.dorrivo.mojrejs.ui

/** Po zapisie punktu przekazuje jego identyfikator do wywołującego. */
internal fun saveWaypointDone(onDone: (Long) -> Unit, id: Long) = onDone(id)
