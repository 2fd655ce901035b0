/*
 * Pairs a title with a vector icon; the private data class is visible only within this file.
 */
package store.monych.moonship.ui

import androidx.compose.ui.graphics.vector.ImageVector

private data class NavItem(
    val title: String,
    val icon: ImageVector,
)
