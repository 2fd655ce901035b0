/*
 * Maps a row index of an app-entry list to that row's content type.
 */
package store.monych.moonship.ui

// Every row shares the same (null) content type; the lookup still checks the index.
private class ExclusionItemType(private val items: List<AppEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
