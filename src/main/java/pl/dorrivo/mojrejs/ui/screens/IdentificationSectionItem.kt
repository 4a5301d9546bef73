/*
 * Wraps the identification form in a SectionCard as a single lazy-list item, passing the five
 * caller-owned states through unchanged.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import pl.dorrivo.mojrejs.ui.components.SectionCard

@Suppress("FunctionName")
internal fun LazyListScope.IdentificationSectionItem(
    nameState: MutableState<String>,
    modelState: MutableState<String>,
    homePortState: MutableState<String>,
    registrationState: MutableState<String>,
    callSignState: MutableState<String>,
) {
    // One item holds the whole card, so its fields scroll as a single unit in the list.
    item {
        SectionCard {
            IdentificationCardContent(
                nameState = nameState,
                modelState = modelState,
                homePortState = homePortState,
                registrationState = registrationState,
                callSignState = callSignState
            )
        }
    }
}
