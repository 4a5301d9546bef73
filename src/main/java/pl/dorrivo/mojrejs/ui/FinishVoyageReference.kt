package pl.dorrivo.mojrejs.ui

/**
 * Passes the voyage id and summary unchanged to viewModel.finishVoyage.
 */
private class FinishVoyageReference(
    private val viewModel: MainViewModel,
) : (Long, String) -> Unit {
    override fun invoke(voyageId: Long, summary: String) = viewModel.finishVoyage(voyageId, summary)
}
