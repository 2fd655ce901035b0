/*
 * Wraps twenty-six captured values in an object that Compose can call with a Composer and a
 * changed-flags Int. Each call forwards every stored value unchanged, in declaration order, to
 * otherScreensLambda10, followed by the composer and the flags. The object holds no state beyond
 * those constructor values.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.Composer

class OtherScreensLambda10(
    private val title: String,
    private val enabled: Boolean,
    private val index: Int,
    private val subtitle: String?,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
    private val onAction10: () -> Unit,
    private val onAction11: () -> Unit,
    private val checked: Boolean,
    private val onAction12: () -> Unit,
    private val onAction13: () -> Unit,
    private val label: String,
    private val onSelect: (index: Int) -> Unit,
    private val onAction14: () -> Unit,
    private val hint: String?,
    private val count1: Int,
    private val count2: Int,
    private val count3: Int,
    private val count4: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The argument order must match otherScreensLambda10's parameter list exactly. Many
     * neighbouring parameters share a type (the () -> Unit actions and the Int values), so an
     * accidental swap would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        otherScreensLambda10(title, enabled, index, subtitle, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, checked, onAction12, onAction13, label, onSelect, onAction14, hint, count1, count2, count3, count4, composer, changed)
    }
}
