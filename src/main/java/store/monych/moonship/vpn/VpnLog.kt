/*
 * Masks secrets, identifiers and public addresses in log text, keeps an in-memory ring of recent
 * app events, and keeps the sing-box log file masked in place. Every entry goes through mask in
 * add before it reaches logcat or the buffer. sanitizeBoxLog masks the file in steps, tracked by
 * the byte cursor cleanUpTo; clearBoxLog and trimBoxLog reset that cursor. snapshot and
 * supportReport combine the event buffer with file tails. The report path applies the stricter
 * maskReport on top of mask.
 */
package store.monych.moonship.vpn

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * Журнал событий приложения и доступ к rolling-логу sing-box.
 * Любой вывод маскируется через [mask].
 */
object VpnLog {
    private const val TAG = "MoonVPN"
    /**
     * Capacity of the event buffer; add drops the oldest entries once it is exceeded.
     */
    private const val MAX = 200
    /**
     * Shared across threads, so every read and write locks on the deque itself.
     */
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    // Файл rolling-лога sing-box.
    @Volatile var boxLogFile: File? = null

    // Маскирование: ссылки, токены, секреты, UUID, публичные IP-адреса.
    private val SUB = Regex("/incy-sub/[^\\s\"'?&#]+")
    /**
     * Matches the whole link up to the next whitespace, so any credentials or host inside it are
     * hidden along with the rest.
     */
    private val URI = Regex("\\b(vless|vmess|trojan|ss|hysteria2|hy2|tuic)://\\S+", RegexOption.IGNORE_CASE)
    private val UUID = Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
    /**
     * The lookarounds reject digits or dots on either side, so a fragment such as 1.2.3.4.5 or a
     * longer version string does not match.
     */
    private val IP4 = Regex("(?<![\\d.])(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?![\\d.])")
    private val BEARER = Regex("(?i)\\bbearer\\s+[A-Za-z0-9._~+/=-]{6,}")
    // Секреты после известных ключей: poll_token/token/password/secret/private_key и т.п.
    private val SECRET_KV = Regex(
        "(?i)\\b(poll_token|access_token|token|password|passwd|secret|private_key|subscription_url|x-subscription-url|uuid)" +
            "(\\\"?\\s*[=:]\\s*\\\"?)[^\\s\"'&,;]+"
    )
    private val PAIR = Regex("\\btv_[A-Za-z0-9_-]{8,}")
    /**
     * Matches 3 to 8 colon-separated hex groups, which also catches clock times such as 12:30:45;
     * callers filter those out.
     */
    private val IP6 = Regex("(?<![0-9A-Za-z:])[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}(?![0-9A-Za-z:])")

    /** Маскирует секреты/идентификаторы/публичные IP в строке. */
    fun mask(s: String): String {
        // Links are replaced first, so UUIDs and keys embedded in a link disappear as one unit
        // before the narrower patterns run.
        var r = URI.replace(s) { "${it.groupValues[1]}://***" }
        r = SUB.replace(r, "/incy-sub/***")
        r = BEARER.replace(r, "Bearer ***")
        r = SECRET_KV.replace(r) { "${it.groupValues[1]}${it.groupValues[2]}***" }
        r = PAIR.replace(r, "tv_***")
        r = UUID.replace(r, "********-****-****-****-************")
        r = IP4.replace(r) { m ->
            val parts = m.groupValues.drop(1).map { it.toInt() }
            val (a, b) = parts
            when {
                parts.any { it > 255 } -> m.value
                privateV4(a, b) -> m.value
                else -> "x.x.x.x"
            }
        }
        r = IP6.replace(r) { m ->
            val v = m.value.lowercase()
            val colons = v.count { it == ':' }
            // Needs either "::" or at least three colons. For example, 12:30:45 has two colons and
            // no "::", so it is left unchanged.
            val looksIp = (v.contains("::") || colons >= 3) && !(colons < 3 && !v.contains("::"))
            when {
                !looksIp -> m.value
                v == "::" || v == "::1" -> m.value          // loopback/unspecified — не маскируем
                // Checks only the string prefix, so any match starting with fd or fc is treated as
                // a unique local address and kept.
                v.startsWith("fe80") || v.startsWith("fd") || v.startsWith("fc") -> m.value // link-local/ULA
                else -> "x:x::*"
            }
        }
        return r
    }

    fun add(raw: String) {
        val line = mask(raw)
        Log.d(TAG, line)
        synchronized(lines) {
            lines.addLast("${fmt.format(Date())} $line")
            // Keeps only the newest MAX entries. Trimming happens under the same lock as the
            // append.
            while (lines.size > MAX) lines.removeFirst()
        }
    }

    // Позиция «уже отмаскировано до сюда» в rolling-логе sing-box.
    @Volatile private var cleanUpTo = 0L

    /** Очищает rolling-лог sing-box и сбрасывает курсор маскирования. */
    @Synchronized
    fun clearBoxLog() {
        // Resetting the cursor before truncating makes the next sanitize pass start from the
        // beginning of the now-empty file.
        cleanUpTo = 0L
        val f = boxLogFile ?: return
        runCatching { RandomAccessFile(f, "rw").use { it.setLength(0) } }
    }

    /** Страховка от безграничного роста лога: если файл крупнее [maxBytes], очищает его. */
    fun trimBoxLog(maxBytes: Long = 2_000_000) {
        val f = boxLogFile ?: return
        // The 2,000,000-byte default makes the message read "2000 КБ".
        if (f.length() > maxBytes) {
            clearBoxLog()
            add("лог sing-box очищен (превысил ${maxBytes / 1000} КБ)")
        }
    }

    /**
     * Маскирует строки, дописанные в rolling-лог sing-box с прошлого прохода, прямо в файле.
     *
     * Маскируется кусок от [cleanUpTo] до последнего `\n`; незавершённый хвост не трогается,
     * курсор встаёт на границу строки, а остаток подхватит следующий проход.
     */
    @Synchronized
    fun sanitizeBoxLog() {
        val f = boxLogFile ?: return
        runCatching {
            RandomAccessFile(f, "rw").use { raf ->
                val end = raf.length()
                // A file shorter than the cursor has been truncated or rewritten, so masking
                // restarts from offset 0.
                if (end < cleanUpTo) cleanUpTo = 0L          // файл укоротился — лог перетёрт
                if (end == cleanUpTo) return@use
                raf.seek(cleanUpTo)
                // At most 4,000,000 bytes are handled per pass. The remainder is left for later
                // calls.
                val raw = ByteArray((end - cleanUpTo).toInt().coerceAtMost(4_000_000))
                raf.readFully(raw)
                // The file offset where this read stopped. Bytes beyond it are copied forward
                // unchanged.
                val readEnd = cleanUpTo + raw.size
                val text = String(raw)
                // Only complete lines are masked. The cursor never moves past the last newline
                // that was read.
                val nl = text.lastIndexOf('\n')              // не маскируем незавершённый хвост
                if (nl < 0) return@use
                val chunk = text.substring(0, nl + 1)
                val masked = mask(chunk)
                // The file is rewritten only when masking changed something. Masked text can be
                // shorter than the original, so everything after it has to shift.
                if (masked != chunk) {
                    // Байты после прочитанного куска (в том числе дописанные за время прохода)
                    // переносим следом за отмаскированным текстом.
                    val newEnd = raf.length()
                    val landed = if (newEnd > readEnd) {
                        raf.seek(readEnd)
                        ByteArray((newEnd - readEnd).toInt()).also { raf.readFully(it) }
                    } else ByteArray(0)
                    // The layout written here is: masked chunk, then the unread partial tail, then
                    // bytes that follow readEnd. The file is then cut to exactly that total
                    // length.
                    raf.seek(cleanUpTo)
                    val b = masked.toByteArray()
                    val rest = text.substring(nl + 1).toByteArray()
                    raf.write(b)
                    raf.write(rest)                                   // незавершённый хвост после chunk
                    raf.write(landed)                                 // непрочитанные и дописанные байты
                    raf.setLength(cleanUpTo + b.size + rest.size + landed.size)
                    // The cursor moves by the byte length of the masked chunk. For example, at
                    // cursor 100 with a 40-byte masked chunk, the next pass starts at 140.
                    cleanUpTo += b.size
                } else {
                    cleanUpTo += chunk.toByteArray().size
                }
            }
        }
    }

    /** Последние [n] непустых строк файла (tail с конца, без чтения всего файла). */
    private fun tail(f: File, n: Int): List<String> = runCatching {
        RandomAccessFile(f, "r").use { raf ->
            val len = raf.length()
            // Reads at most the last 64,000 bytes, so cost does not grow with file size.
            val from = maxOf(0L, len - 64_000)
            raf.seek(from)
            val buf = ByteArray((len - from).toInt())
            raf.readFully(buf)
            var l = String(buf).lines().filter(String::isNotBlank)
            // When the read starts mid-file, the first line is probably cut off, so it is
            // discarded.
            if (from > 0) l = l.drop(1)
            l.takeLast(n)
        }
    }.getOrElse { emptyList() }

    /** Журнал: события Moonship + хвост rolling-лога sing-box (маскированный). */
    fun snapshot(): String {
        // Takes a copy under the lock so the string can be built without holding it.
        val app = synchronized(lines) { lines.toList() }
        val box = boxLogFile?.takeIf { it.exists() }?.let { tail(it, 200) }.orEmpty()
        return buildString {
            append("== Moonship ==\n")
            if (app.isEmpty()) append("(пусто)\n") else app.forEach { append(it).append('\n') }
            append("\n== sing-box ==\n")
            if (box.isEmpty()) append("(пусто)\n") else box.forEach {
                // Strips ANSI color escape sequences before masking so the text matches the
                // patterns.
                append(mask(it.replace(Regex("\u001B\\[[0-9;]*m"), ""))).append('\n')
            }
        }
    }

    // ---- Отчёт для поддержки ----
    // Маскирование строже, чем в [mask]:
    //  - любой IPv4, кроме 127.0.0.1 → "***";
    //  - IPv6, кроме "::1" → "***";
    //  - домен → "***", кроме белого списка YouTube/Google/DNS, пакетов из стектрейсов и имён файлов;
    //  - ссылка подписки целиком → "***".

    private val ANY_IP4 = Regex("(?<![\\d.])\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(?![\\d.])")

    /**
     * Matches dotted names whose last label starts with a letter. This includes package names and
     * file names, which the exceptions below keep.
     */
    private val DOMAIN = Regex("(?<![\\w.-])(?:[A-Za-z0-9_](?:[A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?\\.)+" +
            "[A-Za-z][A-Za-z0-9-]{1,62}(?![\\w-])")

    private val KEEP_DOMAINS = setOf(
        "gstatic.com", "www.gstatic.com",
        "youtube.com", "m.youtube.com", "www.youtube.com", "youtu.be",
        "i.ytimg.com", "i9.ytimg.com", "ytimg.com",
        "googlevideo.com", "ggpht.com", "yt3.ggpht.com", "yt4.ggpht.com",
        "youtubei.googleapis.com", "google.com", "yt3.googleusercontent.com",
        "googleapis.com", "cloudflare-dns.com", "one.one.one.one",
    )

    private val KEEP_SUFFIXES = listOf(
        ".googlevideo.com", ".ytimg.com", ".ggpht.com", ".gstatic.com",
    )

    // Пакеты из стектрейсов: похожи на домены, но не маскируются.
    private val KEEP_PREFIXES = listOf(
        "java.", "javax.", "kotlin.", "kotlinx.", "android.", "io.nekohasekai.",
        "store.monych.moonship",
    )

    // Голые «имя.расширение» — имена файлов, не домены.
    private val FILE_EXT = setOf(
        "log", "json", "so", "kt", "java", "txt", "xml", "png", "dat", "list", "db",
    )

    /** Строгое маскирование строки для отчёта поддержки. */
    fun maskReport(line: String): String {
        // mask runs first; its placeholders are then unified as *** along with everything this
        // stricter pass hides.
        var r = mask(line).replace("x.x.x.x", "***").replace("x:x::*", "***")
        r = ANY_IP4.replace(r) { m -> if (m.value == "127.0.0.1") m.value else "***" }
        r = IP6.replace(r) { m ->
            val v = m.value
            val colons = v.count { it == ':' }
            when {
                // With fewer than two colons a match is not treated as an address; a time with two
                // colons and no "::" is also kept.
                colons < 2 -> v
                colons == 2 && !v.contains("::") -> v                         // время: 00:07:02
                v == "::1" -> v
                else -> "***"
            }
        }
        r = DOMAIN.replace(r) { m ->
            val d = m.value.lowercase()
            when {
                d in KEEP_DOMAINS -> m.value
                KEEP_SUFFIXES.any { d.endsWith(it) } -> m.value
                KEEP_PREFIXES.any { d.startsWith(it) } -> m.value
                // A bare name with a listed extension, such as config.json, is kept. An unlisted
                // domain such as example.org becomes ***.
                d.substringAfterLast('.') in FILE_EXT -> m.value
                else -> "***"
            }
        }
        r = r.replace("/incy-sub/***", "***")
        // Collapses a list of masked items into a single ***. For example, "***, ***,***" becomes
        // "***".
        return r.replace(Regex("\\*\\*\\*(?:\\s*,\\s*\\*\\*\\*)+"), "***")        // список из *** сливаем в один
    }

    data class BoxCounts(val tunTcp: Int, val tunDns: Int, val dnsFailed: Int)

    /** Счётчики TCP/DNS-соединений через tun-in и ошибок DNS по строкам лога sing-box. */
    fun countBoxLines(lines: Sequence<String>): BoxCounts {
        var tunTcp = 0; var tunDns = 0; var dnsFailed = 0
        lines.forEach { l ->
            if (l.contains("tun-in")) {
                // Counts a TCP connection only when neither the packet nor the DNS form of the
                // phrase appears in the same line.
                if (l.contains("inbound connection") && !l.contains("inbound packet connection") &&
                    !l.contains("inbound DNS connection")) tunTcp++
                if ("inbound DNS packet" in l || "inbound DNS connection" in l) tunDns++
            }
            if ("dns: exchange failed" in l) dnsFailed++
        }
        return BoxCounts(tunTcp, tunDns, dnsFailed)
    }

    private fun boxCounts(): BoxCounts? {
        val f = boxLogFile?.takeIf { it.exists() } ?: return null
        // Reads the whole file line by line. An I/O error gives null, and the report then skips
        // the counters section.
        return runCatching { f.bufferedReader().use { countBoxLines(it.lineSequence()) } }.getOrNull()
    }

    /** Строки, по которым видно «что пошло не так». */
    private fun interesting(l: String): Boolean {
        val u = l.uppercase()
        // ERROR and WARN must follow a space, matching how levels appear inside a line. Outbound
        // lines count only when they mention ERR or FAIL.
        return " ERROR" in u || " WARN" in u || "FATAL" in u || "TIMEOUT" in u ||
            "REFUSED" in u || "RESET" in u || "TIMED OUT" in u ||
            "URLTEST" in u ||
            ("OUTBOUND/" in u && ("ERR" in u || "FAIL" in u))
    }

    /** Отчёт для поддержки: маскированные события, предупреждения и ошибки sing-box, счётчики
     *  и хвост лога Xray. [header] — строки заголовка, маскируются через [maskReport]. */
    fun supportReport(header: List<String>, xrayLog: File?): String {
        val app = synchronized(lines) { lines.toList() }
        // Looks at the last 2,000 non-blank lines and keeps at most the 60 newest that pass
        // interesting.
        val box = boxLogFile?.takeIf { it.exists() }?.let { tail(it, 2_000) }
            .orEmpty()
            .map { it.replace(Regex("\u001B\\[[0-9;]*m"), "") }
            .filter(::interesting)
            .takeLast(60)
        val xr = xrayLog?.takeIf { it.exists() }?.let { tail(it, 40) }.orEmpty()
        return buildString {
            append("Moonship — отчёт для поддержки\n")
            append("IP-адреса, ключи, сайты и приложения скрыты (***)\n")
            header.forEach { append(maskReport(it)).append('\n') }
            section("События", app)
            section("sing-box: предупреждения и ошибки", box)
            // Counters come from the full log file, not only from the tail shown above them.
            boxCounts()?.let { c ->
                append("\n== Счётчики sing-box ==\n")
                append("tun-in: TCP ${c.tunTcp}, DNS ${c.tunDns}, dns: exchange failed: ${c.dnsFailed}\n")
            }
            section("Xray-core", xr)
        }
    }

    /**
     * Each item is passed through maskReport. Lines already masked by add are masked again with
     * the stricter rules.
     */
    private fun StringBuilder.section(title: String, items: List<String>) {
        append("\n== $title ==\n")
        if (items.isEmpty()) { append("(пусто)\n"); return }
        // Подряд идущие одинаковые строки (без префикса с датой) сворачиваем в счётчик повторов.
        var prev = ""
        var dup = 0
        fun flushDup() { if (dup > 0) { append("  (повторов: $dup)\n"); dup = 0 } }
        items.forEach { raw ->
            val s = maskReport(raw)
            // Removes a leading prefix of four whitespace-separated tokens plus a bracketed number
            // and duration. Lines that differ only in that prefix compare as equal.
            val key = s.replace(Regex("^\\S+ \\S+ \\S+ \\S+ \\[\\d+ [\\dms\u00b5.]+\\] "), "")
            // A repeat is counted instead of printed. flushDup writes the count before the next
            // distinct line and again at the end.
            if (key == prev) { dup++; return@forEach }
            flushDup(); append(s).append('\n'); prev = key
        }
        flushDup()
    }

    /**
     * a and b are the first two octets. Covers 0/8, 10/8, 127/8, 169.254/16, 172.16–31, 192.168/16
     * and everything from 224 upward.
     */
    private fun privateV4(a: Int, b: Int) =
        a == 127 || a == 10 || a == 0 ||
            (a == 192 && b == 168) || (a == 172 && b in 16..31) ||
            (a == 169 && b == 254) || a >= 224
}
