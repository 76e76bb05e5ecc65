#!/bin/sh
# Stand-in for the mihomo core (libmihomo.so, an executable the app starts through libwahoo-runtime).
# Command line, as the launcher runs it: libmihomo.so -d WORK_DIR -f CONFIG.yaml (sh hands this file to python3).
# It reads the config the app wrote and serves its `external-controller` (Bearer `secret`):
#   GET /version, GET /traffic (a {"up":N,"down":N} line a second: the bytes it moved, always 0: it forwards no
#   traffic), GET /proxies/NAME ({"name","type","all"} for a group), GET /proxies/NAME/delay and
#   GET /group/NAME/delay (?url=&timeout=ms: {"delay":ms}, measured by fetching the URL itself).
# Host names resolve only through the file `hosts` beside this file (a copy of the JVM's hosts file, no DNS);
# https trusts only `ca.pem` beside it. Exits cleanly on SIGTERM, or when its parent process is gone.
"exec" "python3" "$0" "$@"

import http.client, http.server, ipaddress, json, os, signal, socket, ssl, sys, threading, time
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def scalar(text):
    """One YAML scalar or flow collection ("a", 'a', a, [a, b], {k: v}) -> str / list / dict."""
    value, _ = flow(text.strip(), 0, "")
    return value


def flow(s, i, stops):
    while i < len(s) and s[i] == " ":
        i += 1
    if s[i:i + 1] in ("[", "{"):
        close, items, i = "]" if s[i] == "[" else "}", [], i + 1
        while i < len(s) and s[i] != close:
            item, i = flow(s, i, ",:" + close if close == "}" else "," + close)
            if close == "}":
                value, i = flow(s, i + 1, ",}")
                item = (item, value)
            items.append(item)
            i = i + 1 if s[i:i + 1] == "," else i
            while i < len(s) and s[i] == " ":
                i += 1
        return (dict(items) if close == "}" else items), i + 1
    if s[i:i + 1] == '"':
        end = i + 1
        while s[end] != '"':
            end += 2 if s[end] == "\\" else 1
        return json.loads(s[i:end + 1]), end + 1
    if s[i:i + 1] == "'":
        end = s.index("'", i + 1)
        while s[end + 1:end + 2] == "'":
            end = s.index("'", end + 2)
        return s[i + 1:end].replace("''", "'"), end + 1
    end = i
    while end < len(s) and s[end] not in stops and not s.startswith(" #", end):
        end += 1
    return s[i:end].strip(), end


def split_key(body):
    """'key: value' / 'key:' -> (key, value); None when the line is no mapping entry."""
    if body[0] in "\"'":
        key, end = flow(body, 0, "")
    else:
        end = body.find(": ")
        end = len(body) - 1 if end < 0 and body.endswith(":") else end
        key = body[:end].strip()
    rest = body[end:].lstrip() if end >= 0 else ""
    return (key, rest[1:].strip()) if rest.startswith(":") else None


def load_yaml(text):
    """Block mappings and sequences of the config the app writes; values through scalar()."""
    rows = []
    for raw in text.splitlines():
        line = raw.rstrip()
        body = line.lstrip(" ")
        if body and not body.startswith("#") and body not in ("---", "..."):
            rows.append([len(line) - len(body), body])
    rows.append([-1, ""])
    pos = 0

    def item_start(row):
        return row[1] == "-" or row[1].startswith("- ")

    def node(indent):
        nonlocal pos
        if item_start(rows[pos]):
            out = []
            while rows[pos][0] == indent and item_start(rows[pos]):
                rest = rows[pos][1][1:].lstrip(" ")
                if not rest:
                    pos += 1
                    out.append(node(rows[pos][0]) if rows[pos][0] > indent else None)
                elif rest[0] in "[{" or split_key(rest) is None:
                    pos += 1
                    out.append(scalar(rest))
                else:
                    rows[pos] = [indent + len(rows[pos][1]) - len(rest), rest]
                    out.append(node(rows[pos][0]))
            return out
        out = {}
        while rows[pos][0] == indent and not item_start(rows[pos]):
            pair = split_key(rows[pos][1])
            pos += 1
            if pair is None:
                continue
            key, value = pair
            if value and not value.startswith("#"):
                out[key] = scalar(value)
                while rows[pos][0] > indent:  # block scalar lines (| or >)
                    pos += 1
            elif rows[pos][0] > indent or (rows[pos][0] == indent and item_start(rows[pos])):
                out[key] = node(rows[pos][0])
            else:
                out[key] = None
        return out

    return node(rows[0][0]) if rows[0][0] >= 0 else {}


def load_hosts():
    hosts = {}
    try:
        with open(os.path.join(HERE, "hosts")) as f:
            for line in f:
                fields = line.split("#", 1)[0].split()
                for name in fields[1:]:
                    hosts.setdefault(name.lower(), fields[0])
    except OSError:
        pass
    return hosts


HOSTS = load_hosts()
_getaddrinfo = socket.getaddrinfo


def hosts_getaddrinfo(host, *args, **kwargs):
    """Like the JVM with jdk.net.hosts.file: literals as they are, names only from the hosts file."""
    try:
        ipaddress.ip_address(host)
    except ValueError:
        if host.lower() not in HOSTS:
            raise socket.gaierror(socket.EAI_NONAME, f"{host} is not in the hosts file")
        host = HOSTS[host.lower()]
    return _getaddrinfo(host, *args, **kwargs)


socket.getaddrinfo = hosts_getaddrinfo


def measure(url, timeout_ms):
    """Milliseconds until the URL's response headers arrive; TimeoutError or OSError when it fails."""
    parts = urlsplit(url)
    timeout = timeout_ms / 1000
    if parts.scheme == "https":
        context = ssl.create_default_context(cafile=os.path.join(HERE, "ca.pem"))
        conn = http.client.HTTPSConnection(parts.hostname, parts.port, timeout=timeout, context=context)
    elif parts.scheme == "http":
        conn = http.client.HTTPConnection(parts.hostname, parts.port, timeout=timeout)
    else:
        raise OSError(f"unsupported url {url}")
    started = time.monotonic()
    try:
        conn.request("GET", (parts.path or "/") + ("?" + parts.query if parts.query else ""))
        conn.getresponse().read()
    finally:
        conn.close()
    elapsed = (time.monotonic() - started) * 1000
    if elapsed > timeout_ms:
        raise TimeoutError()
    return max(1, round(elapsed))


class Controller(http.server.BaseHTTPRequestHandler):
    config = {}

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        secret = str(self.config.get("secret") or "")
        if secret and self.headers.get("Authorization", "") != f"Bearer {secret}":
            return self.reply(401, {"message": "Unauthorized"})
        parts = urlsplit(self.path)
        path = [unquote(p) for p in parts.path.split("/")[1:]]
        query = {k: v[0] for k, v in parse_qs(parts.query).items()}
        groups = {str(g.get("name")): g for g in self.config.get("proxy-groups") or [] if isinstance(g, dict)}
        proxies = {str(p.get("name")): p for p in self.config.get("proxies") or [] if isinstance(p, dict)}
        proxies = {"DIRECT": {"type": "Direct"}, "REJECT": {"type": "Reject"}, **proxies, **groups}
        if path == ["version"]:
            return self.reply(200, {"version": "stand-in"})
        if path == ["traffic"]:
            return self.traffic()
        if len(path) == 2 and path[0] == "proxies" and path[1] in proxies:
            entry = proxies[path[1]]
            body = {"name": path[1], "type": str(entry.get("type"))}
            if path[1] in groups:
                body["all"] = [str(name) for name in entry.get("proxies") or []]
            return self.reply(200, body)
        if len(path) == 3 and path[2] == "delay" and path[1] in (proxies if path[0] == "proxies" else groups):
            return self.delay(query)
        return self.reply(404, {"message": "resource not found"})

    def delay(self, query):
        try:
            url, timeout = query["url"], int(query["timeout"])
        except (KeyError, ValueError):
            return self.reply(400, {"message": "Body invalid"})
        try:
            return self.reply(200, {"delay": measure(url, timeout)})
        except TimeoutError:
            return self.reply(504, {"message": "Timeout"})
        except (OSError, http.client.HTTPException) as error:
            self.log_message("delay test failed: %r", error)
            return self.reply(503, {"message": "An error occurred in the delay test"})

    def traffic(self):
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        try:
            while True:
                self.wfile.write(b'{"up":0,"down":0}\n')
                self.wfile.flush()
                time.sleep(1)
        except OSError:
            pass


def watch_parent(parent):
    while os.getppid() == parent:
        time.sleep(1)
    os.kill(os.getpid(), signal.SIGTERM)


def main(argv):
    config_path = argv[argv.index("-f") + 1]
    with open(config_path, encoding="utf-8") as f:
        Controller.config = load_yaml(f.read())
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    threading.Thread(target=watch_parent, args=(os.getppid(),), daemon=True).start()
    address = str(Controller.config.get("external-controller") or "")
    if not address:
        print("stand-in core: no external-controller, idle", flush=True)
        while True:
            time.sleep(3600)
    host, _, port = address.rpartition(":")
    server = http.server.ThreadingHTTPServer((host.strip("[]") or "127.0.0.1", int(port)), Controller)
    print(f"stand-in core: controller on {address}", flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main(sys.argv[1:])
