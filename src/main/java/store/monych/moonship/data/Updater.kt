/*
 * Fetches a signed Android update manifest, checks its signature and fields, and downloads the APK
 * it names, verifying size and SHA-256. check asks ApiClient for the manifest and passes the raw
 * bytes to verifyManifest, which uses SubSig. It then hands the signed time to saveTs, applies any
 * "hosts" object through api.mirrors.accept, and validates fields with parse. download takes a
 * Manifest from check and tries each mirror candidate through a Downloader, urlDownloader by
 * default. It renames the file only after size and hash match. The object keeps no mutable state:
 * the caller carries the signed time between runs through lastTs and saveTs.
 */
package store.monych.moonship.data

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Обновление приложения. Манифест обновления — подписанный JSON по пути
 * /moonship/update/android/manifest.json, подпись проверяется через SubSig.
 * APK качается через зеркала (mirrors.candidates), затем сверяются размер
 * и sha256 с манифестом.
 *
 * Установка APK — забота вызывающего.
 */
object Updater {
    const val PATH = "/moonship/update/android/manifest.json"
    /**
     * Limit of 64 KiB on the manifest body, which check enforces before any signature work.
     */
    const val MAX_MANIFEST = 64 * 1024
    /**
     * 2,592,000 seconds is 30 days, passed to SubSig.verify as the maximum age.
     */
    const val MAX_AGE = 2_592_000L
    /**
     * parse rejects any manifest whose "platform" field is not exactly this string.
     */
    const val PLATFORM = "android-apk"

    /** Подписанный манифест обновления, разобранный и провалидированный. */
    data class Manifest(
        val channel: String,
        val version: String,
        val build: Int,
        val minSupportedBuild: Int,
        val platform: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val mandatory: Boolean,
        val publishedAt: String,
        val notes: String,
        val pkg: String,
        val signingCertSha256: String,
    )

    /** Результат check(): подписанный манифест + домены из того же манифеста. */
    data class Check(
        val manifest: Manifest,
        val ts: Long,            // время из подписи
        val hosts: Mirrors.Status?, // статус применения hosts; null если в манифесте их не было
        val hostsError: String?,    // причина, если hosts были, но не применились
        val available: Boolean,     // свежее установленной сборки
        val mandatory: Boolean,     // обновление нельзя отложить
    )

    class UpdateError(msg: String) : Exception(msg)

    // progress получает число байт, скачанных с этого зеркала.
    fun interface Downloader {
        /**
         * download moves to the next mirror when this throws.
         */
        fun get(url: String, out: File, progress: (Long) -> Unit)
    }

    /**
     * Проверить подпись манифеста (SubSig) и вернуть подписанное время.
     */
    fun verifyManifest(
        body: ByteArray,
        ts: String?,
        sig: String?,
        lastTs: Long,
        now: Long = System.currentTimeMillis() / 1000,
        keys: Map<String, String> = UpdKeys.KEYS,
    ): Long {
        // A missing header and SubSig's Unsigned result give the same message.
        if (ts.isNullOrBlank() || sig.isNullOrBlank()) {
            throw UpdateError("манифест обновления без подписи")
        }
        // The returned signed time is what check passes to saveTs.
        return when (val r = SubSig.verify(body, ts, sig, lastTs, now, keys, MAX_AGE)) {
            is SubSig.Result.Ok -> r.ts
            is SubSig.Result.Bad -> throw UpdateError("подпись манифеста: ${r.reason}")
            SubSig.Result.Unsigned -> throw UpdateError("манифест обновления без подписи")
        }
    }

    // sha256 — ровно 64 hex-цифры в любом регистре.
    private val SHA_RE = Regex("^[0-9a-fA-F]{64}$")

    /**
     * Разобрать и проверить уже-подписанный манифест. [ownPackage] (если есть)
     * сверяется с полем манифеста "package" — манифест другого приложения
     * отвергается.
     */
    fun parse(body: ByteArray, ownPackage: String? = null): Manifest {
        // Any exception from JSONObject becomes the single "not JSON" UpdateError.
        val o = try {
            JSONObject(String(body, Charsets.UTF_8))
        } catch (_: Throwable) {
            throw UpdateError("манифест не JSON")
        }
        // Only real JSON strings pass, so a required text field given as a number or null throws.
        fun str(k: String): String {
            val v = o.opt(k)
            return if (v is String) v else throw UpdateError("в манифесте нет поля $k")
        }

        // Only integral values held as Int or Long pass, so a value such as 3.0 that is held as
        // Double is rejected as not a number.
        fun num(k: String): Int {
            val v = o.opt(k)
            return if (v is Number && (v is Int || v is Long)) v.toInt()
            else throw UpdateError("поле $k не число")
        }

        // Optional fields fall back to defaults: channel "stable", mandatory false, the rest
        // empty. size accepts any Number and truncates, so 1024.9 becomes 1024. Colons are
        // stripped from the certificate fingerprint and it is lowercased, so "AB:CD…" becomes
        // "abcd…".
        val m = Manifest(
            channel = o.optString("channel", "stable"),
            version = str("version"),
            build = num("build"),
            minSupportedBuild = if (o.has("min_supported_build")) num("min_supported_build") else 0,
            platform = str("platform"),
            url = str("url"),
            size = (o.opt("size") as? Number
                ?: throw UpdateError("поле size не число")).toLong(),
            sha256 = str("sha256").lowercase(),
            mandatory = o.optBoolean("mandatory", false),
            publishedAt = o.optString("published_at", ""),
            notes = o.optString("notes", ""),
            pkg = o.optString("package", ""),
            signingCertSha256 = o.optString("signing_cert_sha256", "")
                .replace(":", "").lowercase(),
        )
        if (m.platform != PLATFORM) throw UpdateError("манифест не для Android")
        if (m.build < 1) throw UpdateError("build вне диапазона")
        // min_supported_build must lie between 0 and build, so build 40 with min 41 is rejected.
        if (m.minSupportedBuild < 0 || m.minSupportedBuild > m.build) {
            throw UpdateError("min_supported_build вне диапазона")
        }
        if (!m.url.startsWith("https://")) throw UpdateError("ссылка на APK не https")
        // The upper bound of 419,430,400 bytes is 400 MiB.
        if (m.size <= 0 || m.size > 419_430_400L) throw UpdateError("размер APK вне диапазона")
        if (!SHA_RE.matches(m.sha256)) throw UpdateError("sha256 в манифесте повреждён")
        // A manifest with an empty "package" passes whatever ownPackage is.
        if (ownPackage != null && m.pkg.isNotEmpty() && m.pkg != ownPackage) {
            throw UpdateError("манифест для другого приложения")
        }
        // An empty fingerprint is allowed; a non-empty one must be 64 hex digits once the colons
        // are removed.
        if (m.signingCertSha256.isNotEmpty() && !SHA_RE.matches(m.signingCertSha256)) {
            throw UpdateError("signing_cert_sha256 повреждён")
        }
        return m
    }

    /**
     * Проверка обновления — проверь подпись, примени hosts, без скачивания.
     * Сохраняет время из подписи ([saveTs]) и возвращает, есть ли сборка
     * новее [ownBuild] и обязательна ли она.
     */
    fun check(
        api: ApiClient,
        ownBuild: Int,
        ownPackage: String?,
        lastTs: Long,
        saveTs: (Long) -> Unit,
        now: Long = System.currentTimeMillis() / 1000,
    ): Check {
        val r = api.raw("GET", PATH, emptyMap(), null, 15_000)
        // A non-200 response fails before the signature is examined.
        if (r.code != 200) throw UpdateError("сервер обновлений ответил ${r.code}")
        if (r.body.size > MAX_MANIFEST) throw UpdateError("манифест слишком большой")
        // The signature covers the raw bytes and is checked before any JSON parsing.
        val ts = verifyManifest(r.body, r.header("X-Moonship-Ts"), r.header("X-Moonship-Sig"), lastTs, now)
        // The time is saved before parse, so a correctly signed manifest with bad fields still
        // advances the stored time.
        saveTs(ts)
        // Домены из того же подписанного манифеста; ошибка их применения
        // (HostsError) не мешает обновлению.
        val hostsObj = try {
            // The body is parsed again here on its own; if the JSON is broken, hostsObj is null
            // and parse below throws.
            JSONObject(r.text()).optJSONObject("hosts")
        } catch (_: Throwable) {
            null
        }
        var hosts: Mirrors.Status? = null
        var hostsError: String? = null
        if (hostsObj != null) {
            try {
                hosts = api.mirrors.accept(hostsObj)
            } catch (e: HostsError) {
                hostsError = e.message
            }
        }
        // A package mismatch throws here, after the hosts have already been applied.
        val m = parse(r.body, ownPackage)
        val available = m.build > ownBuild
        // With ownBuild 30, build 35 and min 32, the update is mandatory even when the flag is
        // false. If ownBuild is 35 or more, mandatory is false whatever the flag says.
        val mandatory = available && (m.mandatory || ownBuild < m.minSupportedBuild)
        return Check(m, ts, hosts, hostsError, available, mandatory)
    }

    /** SHA-256 файла: lowercase hex. */
    fun sha256Hex(f: File): String {
        // The file is read in 64 KiB chunks, and the %02x output is lowercase, which matches the
        // lowercased sha256 from parse.
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Скачать APK по манифесту во временный файл в [dir] (перебор зеркал,
     * проверка размера и sha256, потом переименование). Возвращает
     * проверенный APK; [UpdateError] при неудаче.
     */
    fun download(
        m: Manifest,
        mirrors: Mirrors,
        dir: File,
        dl: Downloader = urlDownloader,
        progress: (Long) -> Unit = {},
    ): File {
        dir.mkdirs()
        // Удалить прежние частичные и готовые APK.
        dir.listFiles()?.forEach {
            if (it.name.endsWith(".apk") || it.name.endsWith(".part")) it.delete()
        }
        // The names embed the build number: build 57 uses moonship-57.part, then moonship-57.apk.
        val tmp = File(dir, "moonship-${m.build}.part")
        val assetFile = File(dir, "moonship-${m.build}.apk")

        var last: Exception? = null
        for (u in mirrors.candidates(m.url)) {
            // A candidate URL that cannot be parsed is skipped without being recorded in last.
            val host = try {
                URL(u).host
            } catch (_: Throwable) {
                continue
            }
            try {
                tmp.delete() // каждое зеркало начинает с нуля
                // A non-200 reply from urlDownloader throws UpdateError; like an IOException it
                // moves on to the next mirror.
                dl.get(u, tmp, progress)
            } catch (e: Exception) {
                last = e
                continue
            }
            // A size or hash mismatch moves on to the next mirror; the host is marked good only
            // once both checks pass.
            if (tmp.length() != m.size) {
                tmp.delete()
                last = UpdateError("размер APK не совпал с манифестом")
                continue
            }
            if (sha256Hex(tmp) != m.sha256) {
                tmp.delete()
                last = UpdateError("контрольная сумма APK не совпала")
                continue
            }
            mirrors.markGood(host)
            // The rename happens only after both checks, so a file returned under assetFile always
            // had the expected size and hash.
            if (!tmp.renameTo(assetFile)) {
                tmp.delete()
                throw UpdateError("не удалось сохранить APK")
            }
            return assetFile
        }
        // The last UpdateError is thrown as it is; of any other failure only the class name is
        // reported, e.g. "(SocketTimeoutException)". There is no suffix when no candidate got as
        // far as a download attempt.
        (last as? UpdateError)?.let { throw it }
        val errorClass = last?.javaClass?.simpleName
        throw UpdateError("нет связи с сервером обновлений" + if (errorClass != null) " ($errorClass)" else "")
    }

    // Загрузчик по HTTP(S): потоковое скачивание с прогрессом, без редиректов.
    val urlDownloader = Downloader { u, out, progress ->
        val con = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx response is not 200 and throws.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", Subscription.UA)
        }
        try {
            val code = con.responseCode
            if (code != 200) throw UpdateError("сервер ответил $code при загрузке APK")
            con.inputStream.use { ins ->
                FileOutputStream(out).use { fos ->
                    val buf = ByteArray(64 * 1024)
                    // progress receives a running total for this mirror only. It restarts from
                    // zero on each mirror because tmp is deleted first.
                    var got = 0L
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        fos.write(buf, 0, n)
                        got += n
                        progress(got)
                    }
                }
            }
        } finally {
            // Runs after success, a non-200 response or a stream failure alike.
            con.disconnect()
        }
    }
}
