package pl.dorrivo.mojrejs.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a blocking block on the IO dispatcher and returns its result.
 */
private suspend fun <T> io(block: () -> T): T =
    withContext(Dispatchers.IO) {
        block()
    }
