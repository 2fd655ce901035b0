/*
 * Returns a column-scoped composable lambda that renders ThemePicker with the current theme and
 * hands picks to onTheme.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

fun ThemeGroupContent(theme: String, onTheme: (String) -> Unit): @Composable ColumnScope.() -> Unit = {
    ThemePicker(theme, onTheme)
}
