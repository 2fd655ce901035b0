/*
 * Holds the app-wide API client and mirror list, plus two state machines, one for app updates and
 * one for payments, each exposed as a MutableStateFlow that callers observe. init must run first:
 * it stores the application context and builds the objects every later call uses. Update checks,
 * downloads, order creation and status polling all run on one background scope. A pending order is
 * saved in preferences as a pipe-separated record, so polling can resume later, and it is cleared
 * once polling ends or the user cancels.
 */
package store.monych.moonship.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import java.io.File
import java.util.UUID

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import store.monych.moonship.BuildConfig
import store.monych.moonship.R
import store.monych.moonship.vpn.VpnLog

/** Общие зависимости и состояние обновлений и оплаты. */
object Services {
    lateinit var api: ApiClient
        private set
    lateinit var mirrors: Mirrors
        private set
    private lateinit var appCtx: Context

    /**
     * Must be called before any other member, since api, mirrors and appCtx are lateinit and throw
     * if read earlier. The client gets hwid as a lambda, so the ID is computed when the client
     * invokes it, not here.
     */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        mirrors = Mirrors(appCtx.getSharedPreferences("moonship_hosts", Context.MODE_PRIVATE))
        api = ApiClient(mirrors, UrlConnTransport) { hwid() }
    }

    /** Для тестов: клиент API с подменённым HttpTransport. */
    fun initForTest(ctx: Context, http: HttpTransport) {
        // Runs the normal init so mirrors and appCtx exist, then replaces only the API client with
        // one built on the given transport.
        init(ctx)
        api = ApiClient(mirrors, http) { hwid() }
        Subscription.http = http
    }

    /**
     * True only when the build fingerprint equals "robolectric"; background update checks and
     * order resumption are skipped then.
     */
    val offline: Boolean get() = Build.FINGERPRINT == "robolectric"

    private var cachedHwid = ""

    /** ANDROID_ID, если он доступен и не заглушка; иначе сохранённый случайный seed. */
    fun hwid(): String {
        // An empty cache means the ID has not been derived yet; after the first call the same
        // value is returned for the rest of the process.
        if (cachedHwid.isNotEmpty()) return cachedHwid
        // A failed lookup, a blank value or the single rejected constant all fall through to the
        // saved seed.
        val androidId = runCatching {
            Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
        // With no stored seed, a random UUID is generated and persisted, so later launches derive
        // the same ID.
        val seed = androidId ?: AppState.prefs.hwidSeed.ifEmpty {
            UUID.randomUUID().toString().also { AppState.prefs.hwidSeed = it }
        }
        cachedHwid = Hwid.fromSeed(seed)
        return cachedHwid
    }

    sealed class Upd {
        object Idle : Upd()
        object Checking : Upd()
        /** скачивание: done — сколько байт уже загружено. */
        data class Downloading(val m: Updater.Manifest, val done: Long) : Upd()
        data class Ready(val m: Updater.Manifest, val file: File) : Upd()
        /** Установлена актуальная версия. */
        object UpToDate : Upd()
        data class Available(val m: Updater.Manifest, val mandatory: Boolean) : Upd()
        data class Failed(val msg: String) : Upd()
    }

    /**
     * Both checkUpdate and downloadUpdate read this before starting, to avoid overlapping runs.
     */
    val update = MutableStateFlow<Upd>(Upd.Idle)
    /**
     * The only place in this object that resets it is a manual check that finds an update.
     */
    val updateDismissed = MutableStateFlow(false)

    /**
     * Проверка манифеста обновления. [manual]=true — явный тап юзера: выполняется
     * и в offline, сбрасывает скрытие баннера, ошибку показывает как [Upd.Failed].
     * Фоновая проверка при ошибке молчит.
     */
    fun checkUpdate(manual: Boolean = false) {
        if (offline && !manual) return
        val cur = update.value
        // Only an in-flight check or download blocks a new check; Ready, Available, Failed and the
        // rest do not.
        if (cur is Upd.Checking || cur is Upd.Downloading) return
        // Set before launching, so a later call sees Checking and returns early.
        update.value = Upd.Checking
        scope.launch {
            update.value = try {
                // Passes the saved signature timestamp along with a callback that persists the new
                // one.
                val res = Updater.check(
                    api, BuildConfig.VERSION_CODE,
                    BuildConfig.APPLICATION_ID,
                    AppState.prefs.updSigTs,
                    { AppState.prefs.updSigTs = it },
                )
                // A rejected host list is only logged and does not fail the check.
                res.hostsError?.let { VpnLog.add("список хостов отклонён: $it") }
                when {
                    res.available -> {
                        if (manual) updateDismissed.value = false
                        Upd.Available(res.manifest, res.mandatory)
                    }
                    else -> Upd.UpToDate
                }
            } catch (e: Exception) {
                VpnLog.add("проверка обновлений: ${e.message}")
                // A background failure falls back to Idle, so nothing is shown to the user.
                if (manual) Upd.Failed(e.message ?: "нет связи") else Upd.Idle
            }
        }
    }

    fun downloadUpdate(m: Updater.Manifest) {
        if (update.value is Upd.Downloading) return
        // The progress callback later replaces this with the byte count downloaded so far.
        update.value = Upd.Downloading(m, 0)
        scope.launch {
            update.value = try {
                val dir = File(appCtx.cacheDir, "updates")
                val file = Updater.download(m, mirrors, dir) { done ->
                    update.value = Upd.Downloading(m, done)
                }
                // Сверяем сертификат подписи APK с ожидаемым из манифеста.
                val mismatch = ApkInstaller.certMismatch(appCtx, file, m.signingCertSha256)
                // On a mismatch the file is deleted, so no APK with the wrong certificate stays in
                // the cache, and the mismatch text becomes the Failed message.
                if (mismatch != null) { file.delete(); Upd.Failed(mismatch) } else Upd.Ready(m, file)
            } catch (e: Exception) {
                Upd.Failed(e.message ?: "ошибка загрузки")
            }
        }
    }

    /**
     * Builds a new DevicesApi on each call; subUrl is read through a lambda rather than captured
     * once.
     */
    fun devicesApi() = DevicesApi(api) { AppState.prefs.subUrl }

    val pay = MutableStateFlow<Pay>(Pay.Idle)
    /**
     * Job of the running checkout or poll, set by startCheckout and inside pollOrder;
     * cancelPayment cancels it and resumePendingOrder checks it.
     */
    private var pollJob: Job? = null

    sealed class Pay {
        object Idle : Pay()
        object Creating : Pay()
        data class Waiting(val order: Order, val status: String) : Pay()
        data class Done(val title: String, val renewal: Boolean) : Pay()
        data class Failed(val msg: String) : Pay()
    }

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO,
    )

    /**
     * Создаёт заказ, отдаёт ссылку на оплату в [onPaymentUrl], а дальше опрашивает
     * статус до терминального. Опрос идёт в собственном scope и восстанавливается
     * по [resumePendingOrder] из сохранённого заказа.
     */
    fun startCheckout(planKey: String, title: String, onPaymentUrl: (String) -> Unit) {
        // Only Creating blocks a new checkout; a Waiting order does not.
        if (pay.value is Pay.Creating) return
        pay.value = Pay.Creating
        pollJob = scope.launch {
            try {
                // The current subscription URL is sent only when SubFilter accepts it, otherwise
                // null.
                val existing = AppState.prefs.subUrl.takeIf { SubFilter.isOurs(it) }
                // Если бэк не вернул название тарифа — берём переданное.
                val order = CheckoutApi(api)
                    .checkout(planKey, existing, hwid()).let { it.copy(planTitle = it.planTitle.ifBlank { title }) }
                ensureActive()
                // The saved record is orderId|claimToken|startMillis|title, the layout
                // resumePendingOrder splits; for example "A|T|1000|Pro" gives four parts.
                AppState.prefs.pendingOrder = listOf(
                    order.orderId, order.claimToken, System.currentTimeMillis().toString(),
                    order.planTitle,
                ).joinToString("|")
                pay.value = Pay.Waiting(order, "pending")
                // The URL callback runs on the main thread, so it can touch UI.
                withContext(Dispatchers.Main) {
                    onPaymentUrl(order.paymentUrl)
                }
                // Polling runs inside this same coroutine, so pollJob becomes this launch's Job,
                // and polling errors also land in the catch below.
                pollOrder(order, System.currentTimeMillis())
            } catch (e: Exception) {
                if (isActive) pay.value = Pay.Failed(CheckoutApi.errorText(e))
            }
        }
    }

    /** Возобновляет опрос незавершённого заказа, сохранённого в prefs. */
    fun resumePendingOrder() {
        if (offline) return
        // A read failure becomes an empty string, which splits into one part and returns at the
        // size check.
        val raw = runCatching { AppState.prefs.pendingOrder }.getOrDefault("")
        val parts = raw.split('|')
        // Fewer than three fields or a poll that is still active leaves nothing to resume.
        if (parts.size < 3 || (pollJob?.isActive == true)) return
        // A non-numeric timestamp returns without clearing the record.
        val started = parts[2].toLongOrNull() ?: return
        // Заказ старше часа уже не ждём.
        if (System.currentTimeMillis() - started > 3_600_000L) {
            AppState.prefs.pendingOrder = ""
            return
        }
        // Only the ID, token and optional title are restored; the other fields are blank, zero or
        // false, and with three parts the title is empty.
        val order = Order(parts[0], parts[1], "", 0, "", parts.getOrElse(3) { "" }, "", false)
        pay.value = Pay.Waiting(order, "pending")
        scope.launch { pollOrder(order, started) }
    }

    private suspend fun pollOrder(order: Order, started: Long) {
        // Stores the caller's Job so cancelPayment can stop this poll.
        pollJob = coroutineContext[Job]
        // Each status update is copied into the current Waiting state; if the state has moved on,
        // for example to Idle after a cancel, the update is dropped.
        val r = CheckoutApi(api).poll(order.orderId, order.claimToken, started) { st ->
            (pay.value as? Pay.Waiting)?.copy(status = st.status)?.let { pay.value = it }
        }
        // The record is cleared whatever status the poll ended with.
        AppState.prefs.pendingOrder = ""
        // "cancelled" and "expired" get their own messages; any other non-ready status gets the
        // timeout text.
        if (r.status != "ready") {
            pay.value = Pay.Failed(when (r.status) {
                "cancelled" -> "Заказ отменён."
                "expired" -> "Время на оплату истекло. Создайте новый заказ."
                else -> "Оплата не подтвердилась за 60 минут. Если деньги списались — " +
                    "напишите в поддержку."
            })
            return
        }
        // It counts as a renewal only when a stored URL exists and both URLs canonicalize to the
        // same value.
        val renewal = AppState.prefs.subUrl.isNotEmpty() &&
            Subscription.canonical(AppState.prefs.subUrl) ==
            Subscription.canonical(r.subscriptionUrl)
        // Оплата прошла; если ключ импортировать не удалось, сообщаем об этом отдельно.
        val importError = AppState.importKey(r.subscriptionUrl)
        pay.value = if (importError == null) {
            // The notification is sent only when the key import succeeded.
            Pay.Done(order.planTitle, renewal).also { notifyPaid(order.planTitle) }
        } else {
            Pay.Failed("Оплата прошла, но ключ не добавился: $importError. " +
                "Ключ также придёт в личный кабинет.")
        }
    }

    fun cancelPayment() {
        // Prefs are cleared and the state set to Idle even when no poll was running.
        pollJob?.cancel()
        AppState.prefs.pendingOrder = ""
        pay.value = Pay.Idle
    }

    fun clearPay() {
        // Creating and Waiting are left alone; only cancelPayment ends those.
        if (pay.value !is Pay.Waiting && pay.value !is Pay.Creating) pay.value = Pay.Idle
    }

    /**
     * runCatching swallows any error while posting, so a notification failure never reaches pay.
     */
    private fun notifyPaid(title: String) =
        runCatching {
            val nm = appCtx.getSystemService(NotificationManager::class.java)
            // Notification channels exist only from API 26, so older versions skip creating one.
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(
                    NotificationChannel("pay", "Оплата", NotificationManager.IMPORTANCE_DEFAULT),
                )
            }
            val open = appCtx.packageManager.getLaunchIntentForPackage(appCtx.packageName)
            // A fixed request code with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot on
            // each payment.
            val pi = PendingIntent.getActivity(
                appCtx, 7, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // A fixed notification ID means a later payment notice replaces the earlier one.
            nm.notify(
                77,
                NotificationCompat.Builder(appCtx, "pay")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Оплата прошла")
                    .setContentText(
                        if (title.isNotBlank()) "Подписка «$title» добавлена в Moonship"
                        else "Подписка добавлена в Moonship",
                    )
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build(),
            )
        }
}
