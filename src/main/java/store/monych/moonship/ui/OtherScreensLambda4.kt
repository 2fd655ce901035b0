/*
 * Holds a name, a SubInfo, seven actions and two Ints. When Compose invokes it with a Composer and
 * changed flags, it passes all of them in that order to otherScreensLambda4.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.Composer
import store.monych.moonship.data.SubInfo

class OtherScreensLambda4(
    private val name: String,
    private val info: SubInfo,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val index: Int,
    private val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * index and count are adjacent Ints, so swapping them here would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        otherScreensLambda4(name, info, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, index, count, composer, changed)
    }
}
