#!/usr/bin/env python3
"""Stand-in for the servers LiveWatch talks to (api.chatroom.example, live-recordings.example,
media-bucket.example, updates.example, scoreboard.example, scores.example), which can't be had
here. One HTTPS server on this machine answers for all six names; a hosts file points them here.

  POST /rec/chat?room=&type=text&name=&text=    keep a text message (1000 characters at most), answer {ok,msg}
  POST /rec/chat?room=&type=voice&name=&dur=    keep the body as the voice clip, served at msg.url
  GET  /rec/chat?room=&since=<id>               {ok,msgs:[the room's messages after that id]}
  GET  /rec/rooms                               {ok,rooms:[{room,ended,segs,age}]}, newest date first from
                                                data/recordings/live/<date>/<room>/index.m3u8
  GET  /referee/api/matchups?code=&court=       {ok,matchups} from data/referee/<code>/<court>.json
  GET  /referee/api/current-matchup?code=&court=  {ok,matchup}: the one being played
  GET  any other path                           the file at that path under data/, or 404
A bad request answers {ok:false,error}.

Usage: stub_server.py <dir> [port]   (<dir> holds cert.pem, key.pem and data/; port 443)
"""
import json
import os
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BASE = sys.argv[1]
DATA = os.path.join(BASE, "data")
LIVE_STATUSES = ("ongoing", "paused", "end_prompt")
MAX_TEXT = 1000

lock = threading.Lock()
messages = {}  # room -> list of message dicts
next_id = [1]


def find_rooms():
    root = os.path.join(DATA, "recordings", "live")
    rooms = []
    for date in sorted(os.listdir(root) if os.path.isdir(root) else [], reverse=True):
        day = os.path.join(root, date)
        found = []
        for room in os.listdir(day):
            playlist = os.path.join(day, room, "index.m3u8")
            if not os.path.isfile(playlist):
                continue
            with open(playlist, encoding="utf-8") as f:
                lines = [l.strip() for l in f]
            mtime = os.path.getmtime(playlist)
            found.append((mtime, {
                "room": room,
                "ended": "#EXT-X-ENDLIST" in lines,
                "segs": sum(1 for l in lines if l and not l.startswith("#")),
                "age": round(time.time() - mtime, 1),
            }))
        rooms += [r for _, r in sorted(found, key=lambda x: -x[0])]
    return rooms


def load_matchups(q):
    code, court = q.get("code", ""), q.get("court", "")
    if not code or not court.isdigit() or os.sep in code or code.startswith("."):
        return None, 400, "code and court are required"
    path = os.path.join(DATA, "referee", code, court + ".json")
    if not os.path.isfile(path):
        return None, 404, "no matchups for this court"
    with open(path, encoding="utf-8") as f:
        return json.load(f), 200, None


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, status, error):
        self.send(status, {"ok": False, "error": error})

    def query(self):
        parts = urlsplit(self.path)
        return parts.path, {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}

    def do_POST(self):
        path, q = self.query()
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path != "/rec/chat":
            return self.fail(404, "not found")
        room, kind = q.get("room", "").strip(), q.get("type", "text")
        if not room:
            return self.fail(400, "room is required")
        msg = {"type": kind, "name": q.get("name", ""), "ts": time.time()}
        if kind == "text":
            if not q.get("text", "").strip():
                return self.fail(400, "text is empty")
            if len(q["text"]) > MAX_TEXT:
                return self.fail(400, "text is longer than %d characters" % MAX_TEXT)
            msg["text"] = q["text"]
        elif kind == "voice":
            if not body:
                return self.fail(400, "voice body is empty")
            if not q.get("dur", "").isdigit():
                return self.fail(400, "dur must be whole seconds")
            msg["dur"] = q["dur"]
        else:
            return self.fail(400, "unknown type")
        with lock:
            msg["id"] = next_id[0]
            next_id[0] += 1
            if kind == "voice":
                rel = "rec/voice/%d.m4a" % msg["id"]
                os.makedirs(os.path.join(DATA, "rec", "voice"), exist_ok=True)
                with open(os.path.join(DATA, rel), "wb") as f:
                    f.write(body)
                msg["url"] = "https://%s/%s" % (self.headers.get("Host", "api.chatroom.example"), rel)
            messages.setdefault(room, []).append(msg)
        self.send(200, {"ok": True, "msg": msg})

    def do_GET(self):
        path, q = self.query()
        if path == "/rec/chat":
            room = q.get("room", "").strip()
            since = q.get("since", "0")
            if not room or not since.lstrip("-").isdigit():
                return self.fail(400, "room and a numeric since are required")
            with lock:
                msgs = [m for m in messages.get(room, []) if m["id"] > int(since)]
            return self.send(200, {"ok": True, "msgs": msgs})
        if path == "/rec/rooms":
            return self.send(200, {"ok": True, "rooms": find_rooms()})
        if path in ("/referee/api/matchups", "/referee/api/current-matchup"):
            matchups, status, error = load_matchups(q)
            if error:
                return self.fail(status, error)
            if path.endswith("matchups"):
                return self.send(200, {"ok": True, "matchups": matchups})
            current = next((m for m in matchups if m.get("status") in LIVE_STATUSES), None)
            if current is None:
                return self.fail(404, "no matchup is being played")
            return self.send(200, {"ok": True, "matchup": current})
        file = os.path.normpath(os.path.join(DATA, path.lstrip("/")))
        if not file.startswith(DATA + os.sep) or not os.path.isfile(file):
            return self.fail(404, "not found")
        with open(file, "rb") as f:
            data = f.read()
        ctype = {".m3u8": "application/vnd.apple.mpegurl", ".json": "application/json",
                 ".apk": "application/vnd.android.package-archive"}.get(os.path.splitext(file)[1],
                                                                        "application/octet-stream")
        self.send(200, data, ctype)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    os.makedirs(DATA, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(BASE, "cert.pem"), os.path.join(BASE, "key.pem"))
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("stub server on https://127.0.0.1:%d, data in %s" % (server.server_port, DATA), flush=True)
    server.serve_forever()
