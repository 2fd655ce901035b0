/*
 * Wraps a key function so a lazy list can look up each row's key by index alone.
 */
package store.monych.moonship.ui

private class ExclusionItemKey(
    private val key: (Int, AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
