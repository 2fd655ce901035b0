package store.monych.moonship.vpn

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom

object DnsProbe {
    @Throws(IOException::class)
    fun query(name: String, id: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id shr 8 and 0xFF); out.write(id and 0xFF)
        out.write(0x01); out.write(0x00) // стандартный запрос, RD=1
        out.write(0x00); out.write(0x01) // 1 вопрос
        repeat(6) { out.write(0) }       // ancount/nscount/arcount = 0
        for (label in name.trimEnd('.').split('.').filter { it.isNotEmpty() }) {
            val b = label.toByteArray()
            out.write(b.size); out.write(b)
        }
        out.write(0)                          // конец имени
        out.write(0); out.write(0x01)         // qtype A
        out.write(0); out.write(0x01)         // qclass IN
        return out.toByteArray()
    }

    fun isAnswer(resp: ByteArray, len: Int, id: Int): Boolean =
        len >= 12 &&
            ((resp[0].toInt() and 0xFF) shl 8 or (resp[1].toInt() and 0xFF)) == id &&
            resp[2].toInt() and 0x80 != 0 &&  // QR=1 (ответ)
            resp[3].toInt() and 0x0F == 0     // RCODE=0

    /**
     * Отправляет A-запрос на [server] по UDP напрямую от нашего сокета
     * и проверяет, пришёл ли корректный ответ.
     */
    fun answers(server: String, timeoutMs: Int = 1500, name: String = "", port: Int = 53): Boolean = runCatching {
        val id = SecureRandom().nextInt(0xFFFF)
        DatagramSocket().use { s ->
            s.soTimeout = timeoutMs
            val q = query(name, id)
            s.send(DatagramPacket(q, q.size, InetSocketAddress(InetAddress.getByName(server), port)))
            val buf = ByteArray(1500)
            val pkt = DatagramPacket(buf, buf.size)
            s.receive(pkt)
            isAnswer(buf, pkt.length, id)
        }
    }.getOrDefault(false)
}
