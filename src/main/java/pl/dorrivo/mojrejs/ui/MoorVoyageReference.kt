package pl.dorrivo.mojrejs.ui

/**
 * Passes the voyage id and notes unchanged to viewModel.moorVoyage.
 */
private class MoorVoyageReference(
    private val viewModel: MainViewModel,
) : (Long, String) -> Unit {
    override fun invoke(voyageId: Long, notes: String) = viewModel.moorVoyage(voyageId, notes)
}
