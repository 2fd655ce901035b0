/*
 * Least-recently-used cache of up to 160 bitmaps keyed by string.
 */
package store.monych.moonship.ui

import android.graphics.Bitmap
import android.util.LruCache

object AppIcons {
    val cache = LruCache<String, Bitmap>(160)
}
