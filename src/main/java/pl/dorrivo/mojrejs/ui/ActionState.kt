/*
 * Holds a UI action's busy flag, label, and optional message or error.
 */
package pl.dorrivo.mojrejs.ui

data class ActionState(val busy: Boolean = false, val label: String = "", val message: String? = null, val error: String? = null)
