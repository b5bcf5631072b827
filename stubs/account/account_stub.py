#!/usr/bin/env python3
"""Plain stand-in for the maker's account server and its neighbours, which can't be reached here:
the account link and plan (AccountSession, AccountService), the LLM and search/image relay the
account pays for, the telemetry collector (TelemetryReporter, TelemetryClient) and the
problem-report inbox.

Every account is on the unpaid plan: credits/me answers tier "free" with no credits and no period
end, and the paid services (LLM relay, search and image relay) answer 402. Linking trades any
sign-in token for an engine refresh/access pair; the account id is derived from that token, so the
same token links the same account. Tokens, telemetry and reports are kept in memory.

    python3 account_stub.py [port]        (port 0 or none: a free port; prints "PORT <n>")

Settings pointing the server at it (base http://127.0.0.1:<port>):
    SOLTEMEX_ACCOUNT_URL        <base>/api              (/auth/engine-token, /auth/refresh,
                                                         /credits/me, /reports, /llm/v1/...)
    SOLTEMEX_RELAY_URL          <base>/relay            (/search, /search/academic, /image)
    SOLTEMEX_TELEMETRY_SERVER   <base>/api/v1/telemetry (/heartbeat, /events)
GET <base>/stub/received lists the telemetry batches, reports and relay calls received.
"""
import base64
import gzip
import hashlib
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

ACCESS_TTL = 1800
LOCK = threading.Lock()
ACCESS = {}     # access token -> account
REFRESH = {}    # refresh token -> account
RECEIVED = {"heartbeats": [], "events": [], "reports": [], "relay": []}


def b64url(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def issue(account):
    """A JWT-shaped access token (sub, email, exp) and an opaque refresh token for the account."""
    claims = {"sub": account["id"], "email": account["email"], "exp": int(time.time()) + ACCESS_TTL}
    access = ".".join([b64url(b'{"alg":"none","typ":"JWT"}'), b64url(json.dumps(claims).encode()),
                       b64url(secrets.token_bytes(16))])
    refresh = "rt-" + secrets.token_hex(16)
    ACCESS[access] = dict(account, exp=claims["exp"])
    REFRESH[refresh] = account
    return {"accessToken": access, "refreshToken": refresh, "userId": account["id"], "email": account["email"]}


def account_of_sign_in(token):
    acc_id = hashlib.sha256(token.encode()).hexdigest()[:12]
    return {"id": acc_id, "email": f"{acc_id}@accounts.stub"}


def bearer(headers):
    auth = headers.get("Authorization", "")
    return auth[7:].strip() if auth.startswith("Bearer ") else ""


def signed_in(headers):
    acc = ACCESS.get(bearer(headers))
    return acc if acc and acc["exp"] > time.time() else None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("[account-stub] " + (fmt % args) + "\n")

    def reply(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def json_body(self):
        try:
            return json.loads(self.body() or b"{}")
        except ValueError:
            return None

    def do_GET(self):
        path = urlparse(self.path).path
        with LOCK:
            if path == "/api/credits/me":
                acc = signed_in(self.headers)
                if acc is None:
                    return self.reply(401, {"error": "unauthorized"})
                # The unpaid plan: nothing to spend, no paid period.
                return self.reply(200, {"credits": 0, "documentsLeft": 0, "canUse": False,
                                        "tier": "free", "periodEnd": None, "accountId": acc["id"]})
            if path == "/relay/search/academic":
                return self.paid_only()
            if path == "/stub/received":
                return self.reply(200, RECEIVED)
        self.reply(404, {"error": "not found", "path": path})

    def do_POST(self):
        path = urlparse(self.path).path
        with LOCK:
            if path == "/api/auth/engine-token":
                token = bearer(self.headers)
                if not token:
                    return self.reply(401, {"error": "sign-in token required"})
                return self.reply(200, issue(account_of_sign_in(token)))
            if path == "/api/auth/refresh":
                req = self.json_body() or {}
                acc = REFRESH.pop(req.get("refreshToken", ""), None)
                if acc is None:
                    return self.reply(401, {"error": "unknown refresh token"})
                return self.reply(200, issue(acc))
            if path == "/api/reports":
                acc = signed_in(self.headers)
                if acc is None:
                    return self.reply(401, {"error": "unauthorized"})
                raw = self.body()
                try:
                    text = gzip.decompress(raw).decode("utf-8", "replace")
                except OSError:
                    return self.reply(400, {"error": "body is not gzip"})
                report_id = "rep-" + hashlib.sha256(raw).hexdigest()[:10]
                RECEIVED["reports"].append({"id": report_id, "account": acc["id"], "chars": len(text)})
                return self.reply(200, {"id": report_id, "bytes": len(raw)})
            if path.startswith("/api/llm/v1/") or path in ("/relay/search", "/relay/image"):
                req = self.json_body() or {}
                RECEIVED["relay"].append({"path": path, "query": req.get("query"),
                                          "status": 402 if signed_in(self.headers) else 401})
                return self.paid_only()
            if path in ("/api/v1/telemetry/heartbeat", "/api/v1/telemetry/events"):
                req = self.json_body()
                if req is None:
                    return self.reply(400, {"error": "body is not JSON"})
                RECEIVED["heartbeats" if path.endswith("heartbeat") else "events"].append(req)
                return self.reply(204)
        self.reply(404, {"error": "not found", "path": path})

    def paid_only(self):
        if signed_in(self.headers) is None:
            return self.reply(401, {"error": "unauthorized"})
        return self.reply(402, {"error": {"code": "PLAN_REQUIRED",
                                          "message": "The free plan has no credits for this service."}})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"PORT {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
