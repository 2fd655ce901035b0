/*
 * Shows a settings screen where the user picks which installed apps go into one of two per-mode
 * package sets, chosen by a two-option mode selector. The app list is loaded once on the IO
 * dispatcher, unless the caller passes one in, then filtered by a search query and sorted with
 * selected apps first. The screen holds no copy of the selections: each tap reports the new set
 * through onApps, and the row updates only when the caller passes the changed bypass or only set
 * back in. AppIcon and CheckBox are drawing helpers for each row.
 */
package store.monych.moonship.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.monych.moonship.R

// Launcher and TV launcher activities, without this app, one entry per package.
private suspend fun loadApps(ctx: Context): List<AppEntry> = withContext(Dispatchers.IO) {
    val pm = ctx.packageManager
    // Apps that declare both categories appear in both lists. Because the launcher results come
    // first, distinctBy keeps the launcher entry's label. The final sortedBy is case-sensitive,
    // unlike the lowercased sort used for display.
    val launcher = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
    val leanback = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)
    (launcher + leanback).map { AppEntry(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .filter { it.pkg != ctx.packageName }.distinctBy { it.pkg }.sortedBy { it.label }
}

/**
 * Mode 1 edits the only set and every other mode value edits bypass. A non-null apps skips loading
 * entirely. enabled only drives the checkbox on the row that calls onWhitelist.
 */
@Composable
fun ExclusionsScreen(
    mode: Int,
    bypass: Set<String>,
    only: Set<String>,
    enabled: Boolean,
    onBack: () -> Unit,
    onMode: (Int) -> Unit,
    onApps: (Int, Set<String>) -> Unit,
    onWhitelist: () -> Unit,
    apps: List<AppEntry>? = null
) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    // The remember has no key, so appList is seeded from apps only on first composition.
    val appList = remember { mutableStateOf<List<AppEntry>>(apps ?: emptyList()) }
    val loading = remember { mutableStateOf(apps == null) }

    // The effect is keyed on Unit, so the load runs once while the screen stays composed. The
    // spinner gives way to the count only after loadApps returns.
    if (apps == null) {
        LaunchedEffect(Unit) {
            appList.value = loadApps(ctx)
            loading.value = false
        }
    }

    var query by remember { mutableStateOf("") }
    val tv = isTv()
    var moonshipOnly by remember { mutableStateOf(false) }
    // The same rule picks the set for the count, the sort and the toggle, so they always refer to
    // one set.
    val active = if (mode == 1) only else bypass
    val q = query.trim().lowercase()
    // The list is recomputed when the list, the trimmed lowercase query or the active set changes.
    // Since false sorts before true, selected apps lead. For example, with active = {b} and apps
    // a, b, c, the order is b, a, c. Selecting an app therefore moves it to the top on the next
    // composition.
    val filtered = remember(appList.value, q, active) {
        appList.value.filter { q.isEmpty() || it.label.lowercase().contains(q) || it.pkg.lowercase().contains(q) }
            .sortedWith(compareBy<AppEntry> { it.pkg !in active }.thenBy { it.label.lowercase() })
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn caps the list at 640 dp, and the Box's TopCenter alignment centres it on wide
        // screens.
        LazyColumn(Modifier.widthIn(max = 640.dp).fillMaxSize(), contentPadding = PaddingValues(bottom = bottomPad())) {
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = Dim.screenPad).padding(top = 22.dp, bottom = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GlassCard(wide = true, onClick = {}) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("🔥", fontSize = 17.sp, modifier = Modifier.padding(end = 6.dp))
                                Text("MoonShip", color = C.peach, fontSize = Dim.sm, fontWeight = FontWeight.Medium)
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(stringResource(R.string.excl_title), color = C.text,
                        fontSize = Dim.xl, fontWeight = FontWeight.Bold)
                }
            }
            item {
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onBack).padding(horizontal = Dim.screenPad, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.ArrowBack, null, tint = C.muted, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.action_back), color = C.muted, fontSize = Dim.base)
                }
            }
            item {
                // The whole row is the click target. CheckBox has no click handling of its own.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Dim.screenPad, vertical = 10.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color(0xFF1A0E06)).border(1.dp, C.orangeBorder, RoundedCornerShape(12.dp))
                        .clickable(onClick = onWhitelist)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MutedTracked(stringResource(R.string.split_apps_short), 0.9.sp, 12.sp)
                    Spacer(Modifier.weight(1f))
                    CheckBox(enabled)
                }
            }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = Dim.screenPad, vertical = 8.dp)) {
                    MutedTracked(stringResource(R.string.bl_mode_label), 0.4.sp, 11.sp)
                    Spacer(Modifier.height(10.dp))
                    GlassPanel {
                        // Each pair is the mode value passed to onMode and its label. The selected
                        // option gets an orange ring with a filled dot, and the other gets a muted
                        // ring.
                        listOf(
                            0 to stringResource(R.string.bl_mode_exclude_icon, stringResource(R.string.excl_blacklist)),
                            1 to stringResource(R.string.bl_mode_only_icon, stringResource(R.string.excl_whitelist))
                        ).forEach { (m, label) ->
                            Row(Modifier.fillMaxWidth().clickable { onMode(m) }.padding(horizontal = 16.dp, vertical = 16.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(18.dp).clip(RoundedCornerShape(9.dp))
                                    .border(1.dp, if (mode == m) C.orange else C.muted, RoundedCornerShape(9.dp)),
                                    contentAlignment = Alignment.Center) {
                                    if (mode == m) Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(C.orange))
                                }
                                Spacer(Modifier.width(12.dp))
                                Text(label, color = if (mode == m) C.text else C.sub2,
                                    fontSize = Dim.sm, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = Dim.screenPad).padding(top = 14.dp)) {
                    MutedTracked(stringResource(R.string.bl_installed_apps), 0.9.sp, 11.sp)
                    Spacer(Modifier.height(10.dp))
                    // query holds the raw text; trimming and lowercasing happen only when q is
                    // derived. The placeholder shows while the field is empty, and inner() is
                    // always drawn so the cursor stays visible.
                    BasicTextField(
                        value = query, onValueChange = { query = it }, singleLine = true,
                        textStyle = TextStyle(color = C.text, fontSize = Dim.base),
                        cursorBrush = SolidColor(C.orange),
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp)).background(C.field)
                            .border(1.dp, if (query.isNotEmpty()) C.orange else C.glassBorder, RoundedCornerShape(12.dp))
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        decorationBox = { inner ->
                            if (query.isEmpty()) Text(stringResource(R.string.excl_search_apps),
                                color = C.sub2, fontSize = Dim.base)
                            inner()
                        }
                    )
                    if (tv) {
                        val modeLabel = if (mode == 0) "bypass" else "only routed"
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(top = 8.dp).clickable { moonshipOnly = !moonshipOnly }) {
                            CheckBox(moonshipOnly)
                            Spacer(Modifier.width(8.dp))
                            MutedTracked(modeLabel, 0.75.sp, 11.sp)
                        }
                    }
                }
            }
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = Dim.screenPad, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    val modeLabel = if (mode == 0) "bypass" else "only routed"
                    // The found count is filtered.size, so it reflects the search. The selected
                    // count is active.size, which also counts packages in the set that are not in
                    // the loaded list.
                    if (loading.value) CircularProgressIndicator(Modifier.size(14.dp), color = C.peach, strokeWidth = 2.dp)
                    else MutedTracked(stringResource(R.string.apps_found, filtered.size, modeLabel), 0.75.sp, 11.sp)
                    MutedTracked(stringResource(R.string.excl_apps_selected, active.size), 0.8.sp, 11.sp)
                }
            }
            // Keys must be unique, or the LazyColumn rejects the list. loadApps guarantees this
            // with distinctBy, but a list passed in as apps must already hold one entry per
            // package. A tap sends the set with this package removed or added. For example, with
            // active = {a}, tapping b calls onApps(mode, {a, b}).
            itemsIndexed(filtered, key = { _, a -> a.pkg }) { _, app ->
                val checked = app.pkg in active
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onApps(mode, if (checked) active - app.pkg else active + app.pkg) }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CheckBox(checked)
                    AppIcon(app, true)
                    Spacer(Modifier.width(11.dp))
                    Column(Modifier.weight(1f)) {
                        Text(app.label, color = C.text, fontSize = Dim.base, maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                        Text(app.pkg, color = C.sub2, fontSize = 9.sp,
                            maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * bmp starts from AppIcons.cache and is reset when the package changes, so reused rows don't show
 * another app's icon. When load is true and nothing is cached, the icon is fetched on IO and
 * stored only in bmp. A failed lookup leaves bmp null, and the effect, keyed on the package, does
 * not retry until the package changes or the row is recomposed from scratch. Without a bitmap, the
 * first character of the label is shown uppercased, or nothing if the label is empty.
 */
@Composable
fun AppIcon(app: AppEntry, load: Boolean) {
    val ctx = LocalContext.current
    var bmp by remember(app.pkg) { mutableStateOf<Bitmap?>(AppIcons.cache[app.pkg]) }
    // Load the icon lazily when it isn't cached yet
    if (load && bmp == null) {
        LaunchedEffect(app.pkg) {
            bmp = withContext(Dispatchers.IO) {
                runCatching { ctx.packageManager.getApplicationIcon(app.pkg).toBitmap() }.getOrNull()
            }
        }
    }
    Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Color(0x2EFF9A2E)).border(1.dp, Color(0x33FFB24D), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        bmp?.let { Image(it.asImageBitmap(), app.label, Modifier.fillMaxSize()) }
            ?: T(app.label.take(1).uppercase(), 15.sp, FontWeight.Bold, C.peach)
    }
}

/**
 * Purely visual: the caller's row handles clicks. The checked state uses the orangeBox styling
 * with a white tick, and the unchecked state uses a bordered track-colour square.
 */
@Composable
fun CheckBox(checked: Boolean) {
    val shape = RoundedCornerShape(6.dp)
    Box(Modifier.size(22.dp).then(
        if (checked) Modifier.orangeBox(shape, false)
        else Modifier.clip(shape).background(C.track).border(1.dp, C.glassBorder, shape)
    ), contentAlignment = Alignment.Center) {
        if (checked) Icon(Icons.Outlined.Check, null, Modifier.size(15.dp), Color.White)
    }
}

/** Sizes of the exclusions screen. */
private object Dim {
    val screenPad = 18.dp
    val sm = 11.sp
    val base = 13.sp
    val xl = 22.sp
}

/** A glass pill around its content; wide pads it more across. */
@Composable
private fun GlassCard(wide: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) =
    Box(Modifier.glassBox().tap(RoundedCornerShape(999.dp), onClick).padding(horizontal = if (wide) 14.dp else 10.dp, vertical = 7.dp)) { content() }

/** A glass card that stacks its rows. */
@Composable
private fun GlassPanel(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().glassBox(RoundedCornerShape(16.dp)), content = content)

/** A muted upper-case caption with the given letter spacing and size. */
@Composable
private fun MutedTracked(text: String, spacing: TextUnit, size: TextUnit) =
    Text(text.uppercase(), color = C.muted, fontSize = size, letterSpacing = spacing, fontWeight = FontWeight.SemiBold)
