/*
 * Renders the shared TopHeader as the exclusions list's lazy-list header item.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ExclusionsHeaderItem() {
    TopHeader()
}

/*
 * Shows the app section title with a live selection count, followed by at most two status lines.
 * In mode 1 a warning appears while only is empty. Below it, a loading message takes priority over
 * the no-results message, and nothing is drawn when loading has finished and shown has entries.
 */
// Section header of the app list with the selection count and loading / empty states.
@Composable
internal fun LazyItemScope.ExclusionsHeaderItem(
    mode: Int,
    only: Set<String>,
    shown: List<AppEntry>,
    selected: Set<String>,
    loading: MutableState<Boolean>,
) {
    Row(
        Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        T("ПРИЛОЖЕНИЯ", 10.sp, FontWeight.Bold, C.sub)
        Spacer(Modifier.weight(1f))
        // The count comes from selected.size, and only the label in front changes with mode. For
        // example, mode 1 with 3 selected reads "Через VPN: 3 · сохраняется сразу".
        T(
            (if (mode == 1) "Через VPN" else "Выбрано") + ": ${selected.size} · сохраняется сразу",
            10.sp, FontWeight.Bold, C.orange
        )
    }

    // This tests only rather than selected, so the warning can show even when selected is
    // non-empty if the caller passes different sets.
    if (mode == 1 && only.isEmpty()) {
        T(
            "Не выбрано ни одного приложения — пока VPN работает для всех",
            11.sp,
            FontWeight.SemiBold,
            C.peach,
            Modifier.padding(start = 20.dp, end = 16.dp, bottom = 8.dp)
        )
    }

    when {
        // The branches are tried in order, so during loading an empty shown list does not also
        // show "Ничего не нашлось".
        loading.value -> T(
            "Загружаем список приложений…",
            12.sp,
            FontWeight.Medium,
            C.sub,
            Modifier.padding(20.dp)
        )

        // This is reached only once loading is false and the filtered list is empty, for example
        // when the query matches no app.
        shown.isEmpty() -> T(
            "Ничего не нашлось", 12.sp,
            FontWeight.Medium, C.sub,
            Modifier.padding(20.dp)
        )
    }
}
