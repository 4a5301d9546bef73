package pl.dorrivo.mojrejs.ui

/**
 * Passes the voyage id and place unchanged to viewModel.moorVoyage.
 */
private class MoorVoyageReference(
    private val viewModel: MainViewModel,
) : (Long, String) -> Unit {
    override fun invoke(voyageId: Long, place: String) = viewModel.moorVoyage(voyageId, place)
}
