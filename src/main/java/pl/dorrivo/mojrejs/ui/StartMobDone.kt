package pl.dorrivo.mojrejs.ui

/** Powiadamia wywołującego, że alarm MOB został uruchomiony. */
internal fun startMobDone(onStarted: () -> Unit) = onStarted()
