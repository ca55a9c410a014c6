#!/usr/bin/env python3
"""Stand-in for the gold shop's price-board server (api.php), for runs on this machine.

It serves what the app calls, from data.json beside it: the board of a device, the app version
check, saved prices (kept in memory, trends worked out against the previous price) and the files
under files/ (downloads/ and photos/). Start: python3 stubs/server.py [port]  (default 8080),
listening on 127.0.0.1.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)


def version_key(version):
    return [int(p) if p.isdigit() else 0 for p in str(version).split(".")]


def trend(new, old):
    if old is None or new == old:
        return "flat"
    return "up" if new > old else "down"


def store_items(body):
    """Saves a device's items as the app posts them; returns the answer for the app."""
    device = DATA["devices"].get(body.get("device_id")) if isinstance(body, dict) else None
    items = body.get("items") if device else None
    if device is None:
        return {"err": "unknown device"}
    if not isinstance(items, list) or not items:
        return {"err": "no items"}
    previous = {i["name"]: i for i in device["items"]}
    stored = []
    try:
        for item in sorted(items, key=lambda i: i.get("sort_order", 0)):
            old = previous.get(item["name"], {})
            buy, sell = float(item["buy"]), float(item["sell"])
            stored.append({"name": item["name"], "buy": buy, "sell": sell,
                           "buy_trend": trend(buy, old.get("buy")),
                           "sell_trend": trend(sell, old.get("sell"))})
    except (AttributeError, KeyError, TypeError, ValueError):
        return {"err": "bad items"}
    device["items"] = stored
    return {"ok": len(stored)}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, content_type="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/api.php" and query.get("action") == "check_app_version":
            app = DATA["app"]
            has_update = version_key(app["version"]) > version_key(query.get("current_version", "0"))
            base = "http://%s:%d/" % self.server.server_address[:2]
            self.send(200, {"has_update": has_update, "new_version": app["version"],
                            "release_notes": app["release_notes"],
                            "download_url": base + "downloads/" + app["file"]})
        elif url.path == "/api.php":
            device = DATA["devices"].get(query.get("device_id"))
            if device is None:
                self.send(404, {"err": "unknown device"})
            else:
                self.send(200, device)
        elif url.path.startswith(("/downloads/", "/photos/")):
            folder, name = url.path.strip("/").split("/", 1)
            path = os.path.join(HERE, "files", folder, os.path.basename(name))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    self.send(200, f.read(), "application/octet-stream")
            else:
                self.send(404, {"err": "not found"})
        else:
            self.send(404, {"err": "not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        try:
            body = json.loads(self.rfile.read(length).decode("utf-8"))
        except ValueError:
            self.send(200, {"err": "bad json"})
            return
        if urlparse(self.path).path != "/api.php":
            self.send(404, {"err": "not found"})
        else:
            self.send(200, store_items(body))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
