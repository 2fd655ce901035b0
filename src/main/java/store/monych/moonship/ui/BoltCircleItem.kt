/*
 * Wraps BoltCircle as a standalone composable item with no extra layout.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.Composable

@Composable
fun BoltCircleItem() {
    BoltCircle()
}
