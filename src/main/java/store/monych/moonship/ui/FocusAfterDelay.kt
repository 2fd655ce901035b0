/*
 * Suspends, so it must run in a coroutine; cancelling that coroutine during the delay skips the
 * focus request.
 */
package store.monych.moonship.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Автофокус с задержкой в 150мс; ошибка запроса фокуса игнорируется. */
internal suspend fun focusAfterDelay(fieldFocus: FocusRequester) {
    delay(150)
    runCatching { fieldFocus.requestFocus() }
}
