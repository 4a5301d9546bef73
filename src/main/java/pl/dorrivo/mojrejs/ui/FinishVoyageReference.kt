package pl.dorrivo.mojrejs.ui

/**
 * Passes the voyage id and place unchanged to viewModel.finishVoyage.
 */
private class FinishVoyageReference(
    private val viewModel: MainViewModel,
) : (Long, String) -> Unit {
    override fun invoke(voyageId: Long, place: String) = viewModel.finishVoyage(voyageId, place)
}
