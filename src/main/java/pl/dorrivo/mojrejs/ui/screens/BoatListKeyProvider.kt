package pl.dorrivo.mojrejs.ui.screens

// Maps a list index to the key of the item at that index.
internal fun BoatListKeyProvider(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index ->
    key(items[index])
}
