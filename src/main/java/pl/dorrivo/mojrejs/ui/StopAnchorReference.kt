/*
 * Exposes viewModel.stopAnchor as a no-argument function value for callbacks.
 */
package pl.dorrivo.mojrejs.ui

private class StopAnchorReference(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.stopAnchor()
}
