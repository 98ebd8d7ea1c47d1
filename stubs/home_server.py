#!/usr/bin/env python3
"""Stand-in for the home server that the kiosk shows: not the real server, only what the app uses.

GET / gives a plain dashboard page that drives the app's page bridge (window.KioskBridge) and shows
what the app hands back. POST /api/kira/stt takes the WAV (16 kHz mono PCM16) that SttHttpClient
sends, transcribes it with Debian's pocketsphinx (its en-us model, whatever the lang parameter) and
answers {"text": ...}; with --no-stt it answers 503, as a server without speech-to-text does.

    python3 stubs/home_server.py 3080 [--no-stt]
"""
import json
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE = """<!doctype html>
<html><head><meta charset="utf-8"><title>BelveVex</title></head>
<body style="font-family: sans-serif; background: #102030; color: #fff">
<h1>BelveVex</h1>
<button id="talk" style="font-size: 2em">Sprechen</button>
<p>Status: <span id="status">-</span> / <span id="state">-</span></p>
<p>Text: <span id="text"></span></p>
<script>
var bridge = window.KioskBridge;
var listening = false;
document.getElementById("talk").onclick = function () {
  if (!bridge) return;
  if (listening) bridge.stopListening(); else bridge.startListening();
};
function show(id, value) { document.getElementById(id).textContent = value; }
window.onKiraStatus = function (text) { show("status", text); };
window.onKiraVoiceState = function (state) { listening = state === "listening"; show("state", state); };
window.onKiraWakeWord = function () { show("state", "Kira!"); };
window.onKiraTranscript = function (text, isFinal) {
  show("text", text);
  if (isFinal && bridge) bridge.speak("Du hast gesagt: " + text);
};
</script>
</body></html>
"""


def transcribe(wav):
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        f.write(wav)
        f.flush()
        out = subprocess.run(["pocketsphinx_continuous", "-infile", f.name, "-logfn", "/dev/null"],
                             capture_output=True, text=True, check=True).stdout
    return " ".join(line.strip() for line in out.splitlines() if line.strip())


class Handler(BaseHTTPRequestHandler):
    no_stt = False

    def answer(self, status, body, content_type):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] == "/":
            self.answer(200, PAGE, "text/html; charset=utf-8")
        else:
            self.answer(404, "not found", "text/plain")

    def do_POST(self):
        if self.path.split("?")[0] != "/api/kira/stt":
            self.answer(404, "not found", "text/plain")
            return
        wav = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        if self.no_stt:
            self.answer(503, json.dumps({"error": "stt not configured"}), "application/json")
            return
        try:
            text = transcribe(wav)
        except (OSError, subprocess.CalledProcessError) as e:
            self.answer(500, json.dumps({"error": str(e)}), "application/json")
            return
        self.answer(200, json.dumps({"text": text}), "application/json")


def main():
    args = sys.argv[1:]
    Handler.no_stt = "--no-stt" in args
    port = int(next(a for a in args if not a.startswith("--")))
    ThreadingHTTPServer(("", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
