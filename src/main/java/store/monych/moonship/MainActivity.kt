/*
 * Hosts the Compose UI and carries out the Host actions for connecting the VPN and scanning a QR
 * code. Connecting on API 33+ first asks for notification permission, then always moves on to VPN
 * consent; once VpnService.prepare returns null, VpnState.start runs. A scanned QR text is kept in
 * Compose state and passed to MoonshipRoot, whose callback clears it. The theme is set from prefs
 * before the system bars are styled, and the bars are styled again whenever the theme key changes.
 */
package store.monych.moonship

import android.Manifest
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import store.monych.moonship.data.AppState
import store.monych.moonship.ui.Host
import store.monych.moonship.ui.LocalIsTv
import store.monych.moonship.ui.MoonshipRoot
import store.monych.moonship.ui.Themes
import store.monych.moonship.ui.isTvDevice
import store.monych.moonship.vpn.VpnState

class MainActivity : ComponentActivity(), Host {

    /**
     * The result code is ignored; calling prepare again returns null only once the user has
     * granted consent, and otherwise the error text is shown.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (VpnService.prepare(this) == null) VpnState.start(this)
        else VpnState.error.value = "Нужно разрешить VPN-подключение"
    }
    /**
     * The VPN request goes ahead whether notification permission was granted or denied.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { askVpn() }
    /**
     * A cancelled scan has null contents, which leaves scanned unchanged.
     */
    private val qrScan = registerForActivityResult(ScanContract()) { res ->
        res.contents?.let { scanned = it }
    }
    /**
     * Compose state, so each new scan recomposes MoonshipRoot with the value.
     */
    private var scanned by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before applyBars so the bar colours match the saved theme.
        Themes.current = Themes.byKey(AppState.prefs.theme)
        applyBars()
        super.onCreate(savedInstanceState)
        val tv = isTvDevice(this)
        setContent {
            // Keyed on the theme key, so switching themes restyles the system bars.
            LaunchedEffect(Themes.current.key) { applyBars() }
            CompositionLocalProvider(LocalIsTv provides tv) {
                MoonshipRoot(this@MainActivity, scanned) { scanned = null }
            }
        }
    }

    /**
     * Light themes get light bar styles, dark themes dark ones, with a transparent status bar in
     * both cases.
     */
    private fun applyBars() = enableEdgeToEdge(
        statusBarStyle = if (Themes.current.isLight)
            SystemBarStyle.light(android.graphics.Color.TRANSPARENT, 0x33000000)
        else SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        navigationBarStyle = if (Themes.current.isLight)
            SystemBarStyle.light(0xFFF2F5FA.toInt(), 0x33000000)
        else SystemBarStyle.dark(0xFF080E1E.toInt()),
    )

    /**
     * Refreshes AppState each time the activity returns to the foreground.
     */
    override fun onResume() { super.onResume(); AppState.refresh() }

    override fun connect() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else askVpn()
    }

    private fun askVpn() {
        val i = VpnService.prepare(this)
        if (i != null) vpnPermission.launch(i) else VpnState.start(this)
    }

    override fun scanQr() {
        qrScan.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Наведите камеру на QR-код ключа или входа с ТВ")
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }
}
