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
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.monych.moonship.BuildConfig
import store.monych.moonship.data.ApiError
import store.monych.moonship.data.ApkInstaller
import store.monych.moonship.data.AppState
import store.monych.moonship.data.Node
import store.monych.moonship.data.PairApi
import store.monych.moonship.data.PairFlow
import store.monych.moonship.data.PairState
import store.monych.moonship.data.Pairing
import store.monych.moonship.data.Services
import store.monych.moonship.data.SubInfo
import store.monych.moonship.dpi.ByeDpi
import store.monych.moonship.dpi.DpiPhase
import store.monych.moonship.dpi.DpiState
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
    private val pings: androidx.compose.runtime.State<Map<String, Int?>>,
    private val selected: androidx.compose.runtime.State<String>,
    private val activeTag: androidx.compose.runtime.State<String>,
    private val err: androidx.compose.runtime.State<String?>,
    private val dpiPhase: androidx.compose.runtime.State<DpiPhase>,
    private val checked: androidx.compose.runtime.State<Int>,
    private val total: androidx.compose.runtime.State<Int>,
    private val realTag: androidx.compose.runtime.State<String>,
    private val realPing: androidx.compose.runtime.State<Int?>,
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
                    activeTag = activeTag.value,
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
                    version = BuildConfig.VERSION_NAME,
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

/** One entry of the bottom or side navigation. */
private data class NavItem(
    val title: String,
    val icon: ImageVector,
)

private val NAV = listOf(
    NavItem("Главная", Icons.Outlined.Home), NavItem("Кабинет", Icons.Outlined.Person),
    NavItem("Настройки", Icons.Outlined.Settings), NavItem("Тарифы", Icons.Outlined.Sell),
)

/**
 * The app's root: the welcome screen until AppState has a key, then the main tabs with their
 * navigation, the dialogs they ask for by key, the update banner and dialog and the payment dialog.
 * A scanned text is a pairing QR of a TV or a key; it is handled once, then onScannedHandled runs.
 */
@Composable
fun MoonshipRoot(activity: ComponentActivity, scanned: String?, onScannedHandled: () -> Unit) {
    val ctx: android.content.Context = activity
    val host = activity as Host
    val toast = rememberToast()
    val uiScope = rememberCoroutineScope()
    val prefs = AppState.prefs
    val hasKey by AppState.hasKey.collectAsState()
    val status = VpnState.status.collectAsState()
    val mode = AppState.mode.collectAsState()
    val upd = Services.update.collectAsState()
    val pay by Services.pay.collectAsState()
    val dismissed by Services.updateDismissed.collectAsState()
    val tab = remember { mutableIntStateOf(0) }
    val dialog = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val showTariffs = remember { mutableStateOf(false) }
    val showUpdate = remember { mutableStateOf(false) }
    val manualCheck = remember { mutableStateOf(false) }
    val reloadTick = remember { mutableIntStateOf(0) }
    val protocol = remember { mutableStateOf(prefs.protocol) }
    val pairId = remember { mutableStateOf<String?>(null) }
    val importKey: (String) -> Unit = { raw ->
        busy.value = true
        uiScope.launch {
            val err = AppState.importKey(raw)
            if (err != null) toast(err) else dialog.value = null
            busy.value = false
        }
    }

    LaunchedEffect(Unit) { Services.resumePendingOrder(); Services.checkUpdate() }
    LaunchedEffect(scanned) {
        val text = scanned ?: return@LaunchedEffect
        val id = Pairing.parsePairLink(text)
        if (id != null && hasKey) { pairId.value = id; dialog.value = "pairConfirm" } else importKey(text)
        onScannedHandled()
    }
    // A change of the split-tunnel settings is applied by restarting a connected tunnel.
    LaunchedEffect(reloadTick.intValue) {
        if (reloadTick.intValue > 0 && status.value == VpnStatus.CONNECTED) VpnState.start(ctx)
    }
    LaunchedEffect(upd.value) {
        val u = upd.value
        if (manualCheck.value && u !is Services.Upd.Checking) {
            manualCheck.value = false
            when (u) {
                is Services.Upd.Available -> showUpdate.value = true
                Services.Upd.UpToDate -> toast("Установлена последняя версия")
                is Services.Upd.Failed -> toast(u.msg)
                else -> {}
            }
        }
    }

    Box(Modifier.fillMaxSize().background(C.bg).spaceBg()) {
        if (!hasKey) {
            val pairTelegram = { dialog.value = "telegram" }
            if (showTariffs.value) {
                BackHandler { showTariffs.value = false }
                TariffsScreen({ showTariffs.value = false }) { t, m -> startPayment(ctx, t, m, toast) }
            } else WelcomeScreen(
                busy = busy.value,
                onPaste = {
                    val cm = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString()
                    if (text.isNullOrBlank()) toast("Буфер обмена пуст") else importKey(text)
                },
                onManual = { dialog.value = "key" },
                onQr = { host.scanQr() },
                onTrial = pairTelegram,
                onTariffs = { showTariffs.value = true },
                onTelegram = pairTelegram,
                onShowPairQr = { dialog.value = "tvpair" },
            )
        } else {
            val content = MainTabsContent(
                ctx, status, host, mode, toast, AppState.refreshing.collectAsState(), uiScope, tab,
                VpnState.since.collectAsState(), AppState.nodes.collectAsState(), AppState.pings.collectAsState(),
                AppState.selected.collectAsState(), VpnState.activeTag.collectAsState(), VpnState.error.collectAsState(),
                DpiState.phase.collectAsState(), DpiState.checked.collectAsState(), DpiState.total.collectAsState(),
                VpnState.realTag.collectAsState(), VpnState.realPing.collectAsState(), DpiState.active.collectAsState(),
                AppState.pinging.collectAsState(), remember { mutableStateOf(false) }, AppState.userName.collectAsState(),
                AppState.info.collectAsState(), dialog, remember { mutableStateOf(false) },
                remember { mutableIntStateOf(prefs.splitMode) }, remember { mutableStateOf(prefs.excluded) },
                remember { mutableStateOf(prefs.onlyApps) }, remember { mutableStateOf(prefs.whitelist) }, reloadTick,
                protocol, remember { mutableStateOf(prefs.autoRefresh) },
                remember { mutableStateOf(prefs.theme) }, manualCheck, upd,
            )
            val side = widthClass() != WidthClass.Phone || isTv()
            val nav: @Composable (Modifier) -> Unit = { mod ->
                NAV.forEachIndexed { i, item ->
                    val sel = tab.intValue == i
                    Column(
                        mod.clip(RoundedCornerShape(14.dp)).tap(RoundedCornerShape(14.dp)) { tab.intValue = i }.padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(item.icon, item.title, Modifier.size(22.dp), if (sel) C.orange else C.navIdle)
                        T(item.title, 9.sp, FontWeight.SemiBold, if (sel) C.orange else C.navIdle)
                    }
                }
            }
            CompositionLocalProvider(LocalSideNav provides side) {
                if (side) Row(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxHeight().width(84.dp).background(C.navBg).statusBarsPadding().padding(vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) { nav(Modifier.fillMaxWidth()) }
                    Box(Modifier.weight(1f)) { content.Content() }
                } else Box(Modifier.fillMaxSize()) {
                    content.Content()
                    Row(
                        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp).fillMaxWidth().height(61.dp)
                            .clip(RoundedCornerShape(22.dp)).background(C.navBg).border(1.dp, C.navBorder, RoundedCornerShape(22.dp)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { nav(Modifier.weight(1f)) }
                }
            }
            (upd.value as? Services.Upd.Available)?.takeIf { !dismissed }?.let { u ->
                UpdateBanner(u.m, Modifier.statusBarsPadding().padding(top = 8.dp),
                    onOpen = { showUpdate.value = true }, onClose = { Services.updateDismissed.value = true })
            }
        }
    }

    val u = upd.value
    if ((showUpdate.value || (u is Services.Upd.Available && u.mandatory)) && u !is Services.Upd.Idle && u !is Services.Upd.Checking && u !is Services.Upd.UpToDate) {
        UpdateDialog(u, onDismiss = { showUpdate.value = false; Services.updateDismissed.value = true },
            onDownload = { Services.downloadUpdate(it) }, onInstall = { ApkInstaller.install(ctx, it) })
    }
    if (pay !is Services.Pay.Idle) {
        PaymentDialog(pay, isTv(), hasBrowser(ctx), onReopen = { openUrl(ctx, it) },
            onCancel = { Services.cancelPayment() }, onClose = { Services.clearPay() })
    }
    val key = dialog.value ?: return
    val close = { dialog.value = null }
    val pairApi = remember { PairApi(Services.api) { prefs.subUrl } }
    Dialog(onDismissRequest = close) {
        DialogCard {
            when (key) {
                "key" -> InputDialog("Ключ подписки", "", if (busy.value) "Проверяем…" else "Добавить", close, importKey) { KeyHintItem() }
                "name" -> InputDialog("Имя", AppState.userName.value, "Сохранить", close, { AppState.setName(it.trim()); close() })
                "qr" -> with(QrDialogContent(remember { qrBitmap(prefs.subUrl, 512) }, close)) { invoke() }
                "logout" -> ConfirmDialogContent("Выйти?", "Ключ будет удалён с этого устройства, VPN отключится.", close, "Выйти") {
                    VpnState.stop(ctx); AppState.logout(); tab.intValue = 0; close()
                }
                "protocol" -> ChoiceDialogContent(
                    "Протокол", listOf("auto" to "Авто (VLESS / Hysteria2)", "vless" to "VLESS", "hy2" to "Hysteria2"), close, protocol.value,
                ) { p ->
                    protocol.value = p; prefs.protocol = p; close()
                    if (mode.value == 0 && status.value == VpnStatus.CONNECTED) VpnState.start(ctx)
                }
                "strategy" -> {
                    val net = remember { ByeDpi.networkKey(ctx) }
                    with(StrategyDialogContent(ByeDpi.strategies(ctx), ByeDpi.saved(ctx, net) ?: "", { s ->
                        ByeDpi.save(ctx, net, s); close()
                        if (mode.value == 1 && status.value == VpnStatus.CONNECTED) VpnState.start(ctx)
                    }, close)) { invoke() }
                }
                "pair", "pairConfirm" -> PairConfirmContent(pairApi, if (key == "pairConfirm") pairId.value else null, close, { host.scanQr() })
                "tvpair", "telegram" -> PairWaitContent(pairApi, key == "telegram", close)
            }
        }
    }
}

/** A dialog body with one text field; ok hands its text on. */
@Composable
private fun ColumnScope.InputDialog(title: String, initial: String, ok: String, onDismiss: () -> Unit, onOk: (String) -> Unit, hint: @Composable () -> Unit = {}) {
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusAfterDelay(focus) }
    T(title, 16.sp, FontWeight.ExtraBold)
    Spacer(Modifier.height(10.dp))
    BasicTextField(
        text, { text = it }, Modifier.fillMaxWidth().focusRequester(focus).clip(RoundedCornerShape(12.dp)).background(C.field).padding(12.dp),
        textStyle = ts(13.sp, FontWeight.Medium, C.text), cursorBrush = SolidColor(C.orange),
    )
    Spacer(Modifier.height(8.dp)); hint(); Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        SmallButton("Отмена", modifier = Modifier.weight(1f), onClick = onDismiss)
        SmallButton(ok, primary = true, modifier = Modifier.weight(1f)) { onOk(text) }
    }
}

/**
 * The phone confirms a TV: by the six-digit code typed here, or by the pairing id of a scanned QR,
 * whose device is shown and asked about first.
 */
@Composable
private fun ColumnScope.PairConfirmContent(api: PairApi, id: String?, onDismiss: () -> Unit, onScan: () -> Unit) {
    val result = remember { mutableStateOf<ConfirmUi>(ConfirmUi.Loading) }
    var entering by remember { mutableStateOf(id == null) }
    val scope = rememberCoroutineScope()
    if (id != null) LaunchedEffect(id) {
        result.value = runCatching { withContext(Dispatchers.IO) { fetchPairInfo(api, id) } }.fold(
            { ConfirmUi.Ask(it.deviceName, it.deviceKind) }, { ConfirmUi.Error(Pairing.confirmErrorText(it)) })
    }
    if (entering) InputDialog("Подключить устройство", "", "Подключить", onDismiss, { c ->
            val code = Pairing.normalizeCode(c)
            entering = false
            if (code == null) result.value = ConfirmUi.Error(Pairing.confirmErrorText(ApiError("invalid_request", 400)))
            else { result.value = ConfirmUi.Working; scope.launch { confirmDeviceByCode(api, code, result) } }
        }) {
            T("Введите 6 цифр с экрана телевизора или отсканируйте его QR-код", 10.sp, FontWeight.Medium, C.muted)
            Spacer(Modifier.height(8.dp)); SmallButton("Сканировать QR-код", onClick = { onDismiss(); onScan() })
        }
    else when (val r = result.value) {
        is ConfirmUi.Ask -> ConfirmDialogContent("Подключить устройство?", "«${r.name.ifBlank { Pairing.kindRu(r.kind) }}» получит доступ к вашей подписке.", onDismiss, "Подключить") {
            result.value = ConfirmUi.Working; scope.launch { confirmDeviceById(api, id!!, r.name, result) }
        }
        ConfirmUi.Loading, ConfirmUi.Working -> T("Секунду…", 13.sp, FontWeight.Bold)
        is ConfirmUi.Done -> { T("«${r.name}» подключено", 14.sp, FontWeight.ExtraBold); Spacer(Modifier.height(12.dp)); SmallButton("Готово", onClick = onDismiss) }
        is ConfirmUi.Error -> { T(r.message, 12.sp, FontWeight.SemiBold, C.Red); Spacer(Modifier.height(12.dp)); SmallButton("Закрыть", onClick = onDismiss) }
    }
}

/**
 * This device signs in through another one: a pairing session shows its code and QR (or, with
 * openBot, opens the bot's link here) and waits until the key is delivered.
 */
@Composable
private fun ColumnScope.PairWaitContent(api: PairApi, openBot: Boolean, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val tv = isTv()
    val state = remember { mutableStateOf<PairState>(PairState.Starting) }
    LaunchedEffect(Unit) {
        val sw = ctx.resources.configuration.smallestScreenWidthDp
        val flow = PairFlow(api, Pairing.deviceName(android.os.Build.MANUFACTURER, android.os.Build.MODEL), Pairing.deviceKind(tv, sw), AppState::importKey)
        launch { collectPairState(flow, state) }
        state.value = flow.run { if (openBot) openUrl(ctx, it.qrUrl) }
        cancel()
    }
    when (val s = state.value) {
        PairState.Starting, PairState.Saving -> T("Секунду…", 13.sp, FontWeight.Bold)
        is PairState.Waiting -> {
            var left by remember { mutableIntStateOf(0) }
            LaunchedEffect(s) { while (true) { left = ((s.deadlineMs - CurrentTimeMillis()) / 1000).toInt(); delay(1000) } }
            T("Код входа", 16.sp, FontWeight.ExtraBold)
            T(Pairing.formatCode(s.start.code), 28.sp, FontWeight.ExtraBold, C.orange, mono = true)
            s.notice?.let { T(it, 11.sp, FontWeight.Medium, C.peach) }
            Spacer(Modifier.height(8.dp))
            Image(remember(s.start.qrUrl) { qrBitmap(s.start.qrUrl, 384) }.asImageBitmap(), null,
                Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)))
            T("Отсканируйте телефоном и подтвердите вход · ${Pairing.formatLeft(left)}", 11.sp, FontWeight.Medium, C.sub)
        }
        PairState.Done -> LaunchedEffect(Unit) { onDismiss() }
        is PairState.Expired -> T(s.message, 12.sp, FontWeight.SemiBold, C.Red)
        is PairState.Failed -> T(s.message, 12.sp, FontWeight.SemiBold, C.Red)
    }
    Spacer(Modifier.height(12.dp))
    SmallButton("Закрыть", onClick = onDismiss)
}
