#!/usr/bin/env python3
"""Stand-in for the Moonship backend, which can't be had here: the subscription hosts, the app API
(devices, checkout and orders, TV pairing) and the update manifest with its APK.

It is an HTTPS proxy for the app's JVM: the app keeps its own https:// URLs, and the JVM settings
https.proxyHost/https.proxyPort point at this process, javax.net.ssl.trustStore at the certificate it
makes, and moonship.updKey at the public half of its own Ed25519 signing key. A CONNECT to a host
under .example is answered here over TLS; any other host is refused, so nothing leaves the machine.

    python3 stubs/backend.py DIR     # writes DIR/trust.p12, prints "port N", "key URL", "pub KEY"

State lives in memory: subscriptions with their devices, orders (never paid: the payment service
is not reproduced) and pairings. Node servers are TCP listeners on this machine, one left closed.
"""
import base64, hashlib, json, os, secrets, socket, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler
from urllib.parse import quote, urlparse

DIR = sys.argv[1] if len(sys.argv) > 1 else "target/standin"
os.makedirs(DIR, exist_ok=True)
HOSTS = ["subs-primary.example", "subs-proxy.example", "app.alpha-mirror.example", "vpn.beta-mirror.example",
         "alpha-mirror.example", "beta-mirror.example", "pay.example"]
# The tariffs the app shows (ui/OtherScreens.kt), by the plan key it checks out: title, roubles.
PLANS = {"GB25_1M": ("Лайт 25 ГБ · 1 месяц", 100), "GB75_1M": ("Стандарт 75 ГБ · 1 месяц", 200),
         "GB150_1M": ("Про 150 ГБ · 1 месяц", 300), "GB300_1M": ("Семейный 300 ГБ · 1 месяц", 450),
         "GB25_3M": ("Лайт 25 ГБ · 3 месяца", 270), "GB75_3M": ("Стандарт 75 ГБ · 3 месяца", 540),
         "GB150_3M": ("Про 150 ГБ · 3 месяца", 810), "GB300_3M": ("Семейный 300 ГБ · 3 месяца", 1200),
         "NL150": ("Пакет 150 ГБ · без срока", 900), "NL200": ("Пакет 200 ГБ · без срока", 1120),
         "NL300": ("Пакет 300 ГБ · без срока", 1560), "NL1000": ("Пакет 1000 ГБ · без срока", 4380)}


def sh(*cmd, data=None):
    return subprocess.run(cmd, input=data, capture_output=True, check=True).stdout


def setup():
    key, crt, ed = (os.path.join(DIR, n) for n in ("tls.key", "tls.crt", "ed25519.pem"))
    if not os.path.exists(os.path.join(DIR, "trust.p12")):
        sh("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", crt, "-days", "30",
           "-subj", "/CN=moonship-standin", "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS))
        sh("openssl", "genpkey", "-algorithm", "ed25519", "-out", ed)
        sh("keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", crt, "-keystore",
           os.path.join(DIR, "trust.p12"), "-storetype", "PKCS12", "-storepass", "changeit")
    pub = base64.b64encode(sh("openssl", "pkey", "-in", ed, "-pubout", "-outform", "DER")).decode()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(crt, key)
    return ctx, ed, pub


TLS, ED_KEY, PUB = setup()


def sign(body: bytes):
    """The X-Moonship-Ts/Sig headers: Ed25519 over "<ts>\\n<body>"."""
    ts = str(int(time.time()))
    data = os.path.join(DIR, "tosign.bin")
    with open(data, "wb") as f:
        f.write(ts.encode() + b"\n" + body)
    sig = sh("openssl", "pkeyutl", "-sign", "-rawin", "-inkey", ED_KEY, "-in", data)
    return {"X-Moonship-Ts": ts, "X-Moonship-Sig": base64.b64encode(sig).decode()}


def listener():
    s = socket.socket()
    s.bind(("localhost", 0))
    s.listen()
    threading.Thread(target=lambda: [c.close() for c, _ in iter(s.accept, None)], daemon=True).start()
    return s.getsockname()[1]


NODES = [("vless", "🇩🇪 Германия 1", listener()), ("vless", "🇩🇪 Германия 2", listener()),
         ("hysteria2", "🇳🇱 Нидерланды 1", listener()), ("vless", "🇫🇮 Финляндия 1", 1)]
lock = threading.Lock()
subs = {}      # token -> {"devices": [...], "used": bytes}
orders = {}    # order id -> {"token", "plan", "status"}
pairs = {}     # pair id -> {"code", "poll", "name", "kind", "status", "sub"}
next_id = [100]


def new_sub():
    tok = secrets.token_hex(8)
    subs[tok] = {"devices": [{"id": 1, "name": "Pixel 7", "kind": "phone", "hwid": "other-1"},
                             {"id": 2, "name": "MacBook", "kind": "laptop", "hwid": "other-2"}], "used": 3 << 30}
    return tok


def sub_url(tok):
    return f"https://subs-primary.example/incy-sub/{tok}"


def token_of(url):
    p = urlparse(url or "")
    tok = p.path.rstrip("/").rsplit("/", 1)[-1]
    return tok if p.hostname in ("subs-primary.example", "subs-proxy.example") and tok in subs else None


def devices(tok, hwid):
    s = subs[tok]
    if hwid and not any(d["hwid"] == hwid for d in s["devices"]):
        next_id[0] += 1
        s["devices"].append({"id": next_id[0], "name": "Это устройство", "kind": "phone", "hwid": hwid})
    cur = next((d["id"] for d in s["devices"] if d["hwid"] == hwid), None)
    n, limit = len(s["devices"]), 3
    return {"limited": True, "limit": limit, "count": n, "used": n, "over_limit": n > limit, "current_id": cur,
            "devices": [{"id": d["id"], "name": d["name"], "kind": d["kind"], "last_seen": "2026-12-24T10:00:00+00:00",
                         "allowed": i < limit, "is_current": d["id"] == cur} for i, d in enumerate(s["devices"])]}


class Api(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, obj=None, body=None, headers=None):
        body = body if body is not None else json.dumps(obj).encode()
        self.send_response(code)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, code, err, msg=""):
        self.reply(code, {"error": err, "message_ru": msg})

    def read(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path = urlparse(self.path).path
        with lock:
            self.handle_api(method, path, self.read() if method == "POST" else {})

    def handle_api(self, method, path, body):
        sub = token_of(self.headers.get("X-Subscription-Url"))
        hwid = self.headers.get("X-Hwid", "")
        parts = path.strip("/").split("/")
        if path.startswith("/incy-sub/"):
            tok = parts[-1]
            if tok not in subs:
                return self.error(404, "not_found")
            links = []
            for proto, name, port in NODES:
                cred = secrets.token_hex(4) if proto == "hysteria2" else "0b6d2f3e-1c1a-4c55-9f00-5e0c1f7a2b11"
                links.append(f"{proto}://{cred}@localhost:{port}?security=tls&sni=localhost&type=tcp#{quote(name)}")
            expire = int(time.time()) + 30 * 86400
            return self.reply(200, body=base64.b64encode("\n".join(links).encode()), headers={
                "subscription-userinfo": f"upload={subs[tok]['used'] // 3}; download={subs[tok]['used']}; "
                                         f"total={150 << 30}; expire={expire}",
                "profile-update-interval": "12"})
        if path == "/moonship/update/android/manifest.json":
            apk = self.apk()
            m = {"channel": "stable", "version": "1.3.0", "build": 130, "min_supported_build": 1,
                 "platform": "android-apk", "url": "https://alpha-mirror.example/moonship/moonship-130.apk",
                 "size": len(apk), "sha256": hashlib.sha256(apk).hexdigest(), "mandatory": False,
                 "published_at": "2026-12-20T10:00:00Z", "notes": "Исправления и ускорение подключения.",
                 "package": "store.monych.moonship"}
            body = json.dumps(m).encode()
            return self.reply(200, body=body, headers=sign(body))
        if path == "/moonship/moonship-130.apk":
            return self.reply(200, body=self.apk(), headers={"Content-Type": "application/vnd.android.package-archive"})
        if path == "/api/v1/app/devices" or path == "/api/v1/app/devices/disconnect":
            if not sub:
                return self.error(401, "unauthorized", "Подписка не найдена")
            if method == "GET":
                return self.reply(200, devices(sub, hwid))
            ds = subs[sub]["devices"]
            gone = next((d for d in ds if d["id"] == body.get("id")), None)
            if gone:
                ds.remove(gone)
            info = devices(sub, hwid if not gone or gone["hwid"] != hwid else "")
            return self.reply(200, dict(info, ok=True, disconnected=gone is not None,
                                        was_current=bool(gone and gone["hwid"] == hwid)))
        if path == "/api/v1/app/checkout":
            if body.get("plan_key") not in PLANS:
                return self.error(400, "bad_plan")
            oid, claim = "app-" + secrets.token_hex(16), secrets.token_hex(32)
            orders[oid] = {"claim": claim, "plan": body.get("plan_key"), "status": "pending"}
            title, rub = PLANS[body["plan_key"]]
            return self.reply(201, {"order_id": oid, "claim_token": claim, "payment_url": f"https://pay.example/pay/{oid}",
                                    "amount_rub": rub, "plan_key": body["plan_key"], "plan_title": title,
                                    "expires_at": "2026-12-31T23:59:59Z", "renewal": bool(body.get("subscription_url"))})
        if parts[:4] == ["api", "v1", "app", "order"] and len(parts) == 5:
            o = orders.get(parts[4])
            if not o or self.headers.get("Authorization") != "Bearer " + o["claim"]:
                return self.error(404, "not_found")
            return self.reply(200, {"status": o["status"]})
        if parts[:5] == ["api", "v1", "app", "tv", "pair"]:
            return self.pair(method, parts[5:], body, sub)
        return self.error(404, "not_found")

    def pair(self, method, rest, body, sub):
        if rest == ["start"]:
            pid, code = secrets.token_hex(8), "%06d" % secrets.randbelow(10 ** 6)
            pairs[pid] = {"code": code, "poll": secrets.token_hex(16), "name": body.get("device_name", ""),
                          "kind": body.get("device_kind", "other"), "status": "pending", "sub": None}
            return self.reply(201, {"pair_id": pid, "code": code, "poll_token": pairs[pid]["poll"], "expires_in": 300,
                                    "poll_interval": 3, "qr_url": f"https://alpha-mirror.example/moonship_bot?start=pair-{pid}"})
        if rest == ["confirm"]:
            pid = next((k for k, p in pairs.items() if p["code"] == body.get("code") and p["status"] == "pending"), None)
        else:
            pid = rest[0] if rest and rest[0] in pairs else None
        if pid is None:
            return self.error(404, "not_found", "Код не найден или истёк")
        p = pairs[pid]
        if rest[-1:] == ["info"] or rest == ["confirm"] or rest[-1:] == ["confirm"]:
            if not sub:
                return self.error(401, "unauthorized")
            if rest[-1:] == ["info"]:
                return self.reply(200, {"status": p["status"], "can_confirm": p["status"] == "pending",
                                        "device_name": p["name"], "device_kind": p["kind"], "expires_in": 300})
            p.update(status="confirmed", sub=sub_url(sub))
            return self.reply(200, {"device_name": p["name"], "device_kind": p["kind"]})
        if self.headers.get("Authorization") != "Bearer " + p["poll"]:
            return self.error(401, "unauthorized")
        return self.reply(200, {"status": p["status"], "expires_in": 300, "subscription_url": p["sub"] or ""})

    def apk(self):
        """A small stand-in APK: a zip with a manifest entry, unsigned."""
        path = os.path.join(DIR, "moonship-130.apk")
        if not os.path.exists(path):
            import zipfile
            with zipfile.ZipFile(path, "w") as z:
                z.writestr("AndroidManifest.xml", "stand-in")
        return open(path, "rb").read()

    def log_message(self, *a):
        pass


def serve(conn):
    """A CONNECT to one of HOSTS becomes a TLS session served by Api; anything else is refused."""
    try:
        f = conn.makefile("rb")
        line = f.readline().decode()
        while f.readline() not in (b"\r\n", b"\n", b""):
            pass
        host = line.split()[1].rsplit(":", 1)[0] if line.startswith("CONNECT ") else ""
        if host not in HOSTS:
            conn.sendall(b"HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n")
            return conn.close()
        conn.sendall(b"HTTP/1.1 200 Connection Established\r\n\r\n")
        Api(TLS.wrap_socket(conn, server_side=True), ("client", 0), None)
    except Exception:
        conn.close()


def main():
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("localhost", 0))
    srv.listen(64)
    with lock:
        tok = new_sub()
    print("port", srv.getsockname()[1])
    print("key", sub_url(tok))
    print("pub", PUB, flush=True)
    while True:
        c, _ = srv.accept()
        threading.Thread(target=serve, args=(c,), daemon=True).start()


if __name__ == "__main__":
    main()
