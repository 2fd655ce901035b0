/*
 * Renders the same TopHeader as the home list's lazy-list header item.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.HomeHeaderItem() {
    TopHeader()
}
