/*
 * Renders the body of the selected main tab and turns each screen callback into changes on
 * caller-owned Compose state, preference writes, and calls on AppState, VpnState, ByeDpi and
 * Services. Content reads tab.intValue on every recomposition and picks the home, account,
 * settings or tariffs body for 0 to 3. Tunnel actions choose between host.connect, VpnState.start
 * and VpnState.stop from the current VpnStatus. Split-tunnel edits only bump reloadTick and leave
 * the reaction to whoever observes it. The showDevices and showExclusions flags swap a sub-screen
 * in for tabs 1 and 2, and dialog is only ever set here to a string key.
 */
package store.monych.moonship.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import store.monych.moonship.data.AppState
import store.monych.moonship.data.Node
import store.monych.moonship.data.Services
import store.monych.moonship.data.SubInfo
import store.monych.moonship.dpi.ByeDpi
import store.monych.moonship.dpi.DpiPhase
import store.monych.moonship.vpn.VpnLog
import store.monych.moonship.vpn.VpnState
import store.monych.moonship.vpn.VpnStatus
import store.monych.moonship.vpn.XrayCore

/**
 * Bodies of the main tabs (home, account, settings, tariffs) and their screen callbacks.
 * The state is owned by the caller and read/written here through the passed objects.
 */
private class MainTabsContent(
    private val ctx: android.content.Context,
    private val status: androidx.compose.runtime.State<VpnStatus>,
    private val host: Host,
    private val mode: androidx.compose.runtime.State<Int>,
    private val toast: (String) -> Unit,
    private val refreshing: androidx.compose.runtime.State<Boolean>,
    private val uiScope: CoroutineScope,
    private val tab: MutableIntState,
    private val since: androidx.compose.runtime.State<Long>,
    private val nodes: androidx.compose.runtime.State<List<Node>>,
    private val pings: androidx.compose.runtime.State<Map<String, Int>>,
    private val selected: androidx.compose.runtime.State<String>,
    private val active: androidx.compose.runtime.State<String>,
    private val err: androidx.compose.runtime.State<String>,
    private val dpiPhase: androidx.compose.runtime.State<DpiPhase>,
    private val checked: androidx.compose.runtime.State<Int>,
    private val total: androidx.compose.runtime.State<Int>,
    private val realTag: androidx.compose.runtime.State<String>,
    private val realPing: androidx.compose.runtime.State<Int>,
    private val activeStrategy: androidx.compose.runtime.State<Int>,
    private val pinging: androidx.compose.runtime.State<Boolean>,
    private val showDevices: MutableState<Boolean>,
    private val name: androidx.compose.runtime.State<String>,
    private val info: androidx.compose.runtime.State<SubInfo?>,
    private val dialog: MutableState<String?>,
    private val showExclusions: MutableState<Boolean>,
    private val splitMode: MutableIntState,
    private val excluded: MutableState<Set<String>>,
    private val onlyApps: MutableState<Set<String>>,
    private val whitelist: MutableState<Boolean>,
    private val reloadTick: MutableIntState,
    private val protocol: MutableState<String>,
    private val autoRefresh: MutableState<Boolean>,
    private val theme: MutableState<String>,
    private val manualCheck: MutableState<Boolean>,
    private val upd: androidx.compose.runtime.State<Services.Upd>,
) {
    // Body of the current tab; other tab values show nothing.
    @androidx.compose.runtime.Composable
    fun Content() {
        // Reading tab.intValue inside the composable subscribes to it, so a write such as onRenew
        // setting 3 recomposes into another body. Values outside 0 to 3 match no branch and render
        // nothing.
        when (tab.intValue) {
            // HomeUi is rebuilt from current values on each recomposition. picking needs
            // both PICKING and a non-STOPPED status, so a PICKING phase left over after a stop is
            // hidden. strategyNum shifts the index, so activeStrategy 0 shows as slot 1.
            // onGlobe does nothing for any status other than STOPPED, CONNECTED or CONNECTING.
            // onMode stops a running tunnel only when the mode really changes, but always
            // calls AppState.setMode. onRefreshSub launches no new refresh while refreshing is true.
            0 -> HomeScreen(
                ui = HomeUi(
                    status = status.value,
                    since = since.value,
                    mode = mode.value,
                    nodes = nodes.value,
                    pings = pings.value,
                    selected = selected.value,
                    activeTag = active.value,
                    userIso = userCountryIso(ctx),
                    error = err.value,
                    picking = dpiPhase.value == DpiPhase.PICKING && status.value != VpnStatus.STOPPED,
                    checked = checked.value,
                    total = total.value,
                    realTag = realTag.value,
                    realPing = realPing.value,
                    strategyNum = activeStrategy.value + 1, // index → #slot
                    refreshing = refreshing.value,
                    pinging = pinging.value,
                ),
                onGlobe = {
                    if (status.value == VpnStatus.STOPPED) host.connect() else if (status.value == VpnStatus.CONNECTED || status.value == VpnStatus.CONNECTING) VpnState.stop(ctx)
                },
                onMode = { m -> if (m != mode.value && status.value != VpnStatus.STOPPED) VpnState.stop(ctx); AppState.setMode(m) },
                onSelect = { tag ->
                    AppState.select(tag)
                    // A different server needs the tunnel reconfigured; restart it on the new config.
                    if (status.value == VpnStatus.CONNECTED) VpnState.start(ctx)
                    // Tapping a row while disconnected brings the VPN up on that server.
                    else if (status.value == VpnStatus.STOPPED) host.connect()
                },
                onRepick = {
                    // Drop the cached pick and re-pick now. A running tunnel gets restarted;
                    // otherwise connect.
                    ByeDpi.forget(ctx, ByeDpi.networkKey(ctx))
                    if (status.value == VpnStatus.CONNECTED || status.value == VpnStatus.CONNECTING) {
                        // On a running or starting tunnel, VpnState.start is called again so the
                        // pick cached under the current networkKey, which was just forgotten, is
                        // made anew.
                        VpnState.start(ctx)
                        // Only the restart path shows this toast; the host.connect path shows none
                        // here.
                        toast("Подбираем заново…")
                    } else host.connect()
                },
                onRefreshSub = { if (!refreshing.value) uiScope.launch { refreshServers(toast, ctx) } },
                onPing = {
                    // Re-measure pings; the toast says whether it goes through the tunnel.
                    AppState.measurePings()
                    toast(if (status.value == VpnStatus.CONNECTED) "Проверяем серверы через туннель…" else "Проверяем серверы…")
                },
            )
            // showDevices is caller-owned and is not reset on tab change, so leaving tab 1 and
            // coming back keeps the devices list open until onBack clears it.
            1 -> if (showDevices.value) {
                // The devices list replaces the account screen while open.
                DevicesScreen(onBack = { showDevices.value = false })
            } else {
                // onCopyKey puts AppState.prefs.subUrl on the clipboard as plain text. onRenew jumps
                // straight to the tariffs tab. onEditName, onShowQr and onPairDevice only set a dialog key, and
                // onInvites only shows a toast.
                AccountScreen(
                    name = name.value,
                    info = info.value,
                    onEditName = { dialog.value = "name" },
                    onCopyKey = {
                        val cm = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("Moonship", AppState.prefs.subUrl))
                        toast("Ключ скопирован")
                    },
                    onShowQr = { dialog.value = "qr" },
                    onInvite = { toast("Приглашения скоро появятся") },
                    onRenew = { tab.intValue = 3 },
                    onDevices = { showDevices.value = true },
                    onPairDevice = { dialog.value = "pair" },
                )
            }
            // Each change here writes the in-memory state first and then persists it to prefs. In
            // onApps, which equal to 1 edits the only-apps set and any other value edits the
            // excluded set. This onWhitelist bumps reloadTick in mode 0 whatever the status, while
            // the settings version below restarts the tunnel only when mode 0 is connected.
            2 -> if (showExclusions.value) {
                // The exclusions screen replaces the settings screen while open.
                ExclusionsScreen(
                    mode = splitMode.intValue, bypass = excluded.value, only = onlyApps.value,
                    enabled = whitelist.value,
                    onBack = { showExclusions.value = false },
                    onMode = { m -> splitMode.intValue = m; AppState.prefs.splitMode = m; reloadTick.intValue++ },
                    onApps = { which, s ->
                        if (which == 1) { onlyApps.value = s; AppState.prefs.onlyApps = s }
                        else { excluded.value = s; AppState.prefs.excluded = s }
                        // Live-apply: reconfigure the tunnel for the new app split.
                        reloadTick.intValue++
                    },
                    onWhitelist = {
                        whitelist.value = !whitelist.value
                        AppState.prefs.whitelist = whitelist.value
                        if (mode.value == 0) reloadTick.intValue++
                    },
                )
            } else {
                // excludedCount encodes the split mode in its sign. With split mode 1 and three only-apps
                // it is -3; otherwise it is the excluded count, for example 2. onAutoRefresh
                // persists the new flag and calls AppState.refresh only when the flag turns on.
                // Each startActivity call is wrapped in runCatching, so a failed launch is dropped
                // silently. onTheme passes a callback to Themes.select that saves the chosen key
                // to prefs. onCheckUpdate sets manualCheck before it asks Services for a manual check.
                SettingsScreen(
                    protocol = protocol.value,
                    autoRefresh = autoRefresh.value,
                    excludedCount = if (splitMode.intValue == 1) -onlyApps.value.size else excluded.value.size,
                    version = "1.2.0",
                    onProtocol = { dialog.value = "protocol" },
                    onAutoRefresh = { autoRefresh.value = !autoRefresh.value; AppState.prefs.autoRefresh = autoRefresh.value; if (autoRefresh.value) AppState.refresh() },
                    onAlwaysOn = { runCatching { ctx.startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS)) } },
                    onExclusions = { showExclusions.value = true },
                    onRepick = {
                        // Re-probe the DPI bypass; restarts at once only in mode 1 while connected,
                        // otherwise the toast says when it takes effect.
                        ByeDpi.forget(ctx, ByeDpi.networkKey(ctx))
                        if (mode.value == 1 && status.value == VpnStatus.CONNECTED) { VpnState.start(ctx); toast("Подбираем заново…") }
                        else toast("Подберём заново при следующем включении «Без VPN»")
                    },
                    onManualStrategy = { dialog.value = "strategy" },
                    onLanguage = { toast("Другие языки скоро") },
                    onNotifications = { runCatching { ctx.startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName)) } },
                    onChat = { toast("Чат с поддержкой скоро появится") },
                    onTelegram = { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/ExampleSupportDesk"))) } },
                    onLogout = { dialog.value = "logout" },
                    whitelist = whitelist.value,
                    onWhitelist = {
                        whitelist.value = !whitelist.value
                        AppState.prefs.whitelist = whitelist.value
                        // Restart a running tunnel in mode 0 so the new routing applies.
                        if (mode.value == 0 && status.value == VpnStatus.CONNECTED) VpnState.start(ctx)
                    },
                    onLog = { toast(copyLogs(ctx)) },
                    theme = theme.value,
                    onTheme = { k -> theme.value = k; Themes.select(k) { AppState.prefs.theme = it } },
                    onCheckUpdate = { manualCheck.value = true; Services.checkUpdate(manual = true) },
                    updateText = when (upd.value) {
                        // Checking is matched by equality, while the other states are matched by
                        // type and cast to read m.version. Any other Upd value falls back to the
                        // fixed version text.
                        Services.Upd.Checking -> "Проверяем…"
                        is Services.Upd.Available -> "Доступна версия ${(upd.value as Services.Upd.Available).m.version}"
                        is Services.Upd.Downloading -> "Загружаем ${(upd.value as Services.Upd.Downloading).m.version}…"
                        is Services.Upd.Ready -> "Готово к установке: ${(upd.value as Services.Upd.Ready).m.version}"
                        else -> "Версия 1.2.0"
                    },
                )
            }
            // TariffsScreen gets null as its first argument, and its selection callback passes t
            // and m, together with ctx and toast, on to startPayment.
            3 -> TariffsScreen(null) { t, m -> startPayment(ctx, t, m, toast) }
        }
    }
}

/** The user's country: the mobile network's, else the locale's. */
private fun userCountryIso(ctx: android.content.Context): String =
    (ctx.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager)
        ?.networkCountryIso?.takeIf { it.isNotEmpty() }?.uppercase() ?: java.util.Locale.getDefault().country

/** Puts VpnLog's masked support report on the clipboard and returns the toast text. */
private fun copyLogs(ctx: android.content.Context): String {
    val header = listOf(
        "Версия 1.2.0, Android ${android.os.Build.VERSION.RELEASE}, ${android.os.Build.MODEL}",
        "Режим ${AppState.mode.value}, ${VpnState.status.value}, Xray ${XrayCore.version}",
    )
    val cm = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Moonship", VpnLog.supportReport(header, null)))
    return "Отчёт для поддержки скопирован"
}
