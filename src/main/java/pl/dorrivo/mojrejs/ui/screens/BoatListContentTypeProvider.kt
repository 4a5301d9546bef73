package pl.dorrivo.mojrejs.ui.screens

// Maps a list index to the content type of the item at that index.
internal fun BoatListContentTypeProvider(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
    contentType(items[index])
}
