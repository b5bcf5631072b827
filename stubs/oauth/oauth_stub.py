#!/usr/bin/env python3
"""Plain stand-in for the OAuth sign-in services the /oauth routes and GmailSender call:
Google (consent screen, token endpoint, userinfo, Gmail send), Microsoft identity platform and
Kakao (consent screen and token endpoint).

The consent screen signs nobody in: it sends the browser straight back to redirect_uri with a new
code and the caller's state. The token endpoint trades a code it issued (for the same client and
redirect_uri) or a refresh token it issued for an access token; userinfo and Gmail answer only
access tokens it issued. Sent mail is kept in memory.

    python3 oauth_stub.py [port]        (port 0 or none: a free port; prints "PORT <n>")

Settings pointing the server at it (base http://127.0.0.1:<port>):
    SOLTEMEX_GOOGLE_ACCOUNTS_URL  <base>/google        (consent: /o/oauth2/v2/auth)
    SOLTEMEX_GOOGLE_TOKEN_URL     <base>/google/token
    SOLTEMEX_GOOGLE_API_URL       <base>/google        (/oauth2/v2/userinfo, /gmail/v1/...)
    SOLTEMEX_MICROSOFT_LOGIN_URL  <base>/microsoft     (/common/oauth2/v2.0/authorize, /token)
    SOLTEMEX_KAKAO_AUTH_URL       <base>/kakao         (/oauth/authorize, /oauth/token)
"""
import json
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

LOCK = threading.Lock()
CODES = {}      # code -> {provider, client_id, redirect_uri, scope, login}
TOKENS = {}     # access token -> grant
REFRESH = {}    # refresh token -> grant
SENT = []       # Gmail messages sent


def issue(grant):
    access = "at-" + secrets.token_hex(12)
    refresh = "rt-" + secrets.token_hex(12)
    TOKENS[access] = grant
    REFRESH[refresh] = grant
    return {"access_token": access, "refresh_token": refresh, "expires_in": 3600,
            "scope": grant["scope"], "token_type": "Bearer"}


def token(provider, form):
    kind = form.get("grant_type")
    if kind == "authorization_code":
        grant = CODES.pop(form.get("code", ""), None)
        if (grant is None or grant["provider"] != provider or grant["client_id"] != form.get("client_id")
                or grant["redirect_uri"] != form.get("redirect_uri")):
            return 400, {"error": "invalid_grant", "error_description": "unknown or used code"}
        if not form.get("client_secret"):
            return 401, {"error": "invalid_client", "error_description": "client_secret missing"}
        return 200, issue(grant)
    if kind == "refresh_token":
        grant = REFRESH.get(form.get("refresh_token", ""))
        if grant is None or grant["provider"] != provider:
            return 400, {"error": "invalid_grant", "error_description": "unknown refresh token"}
        out = issue(grant)
        del out["refresh_token"]
        return 200, out
    return 400, {"error": "unsupported_grant_type"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def _send(self, status, payload, headers=()):
        data = json.dumps(payload).encode()
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _grant(self):
        auth = self.headers.get("Authorization") or ""
        return TOKENS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        consent = {"/google/o/oauth2/v2/auth": "google", "/microsoft/common/oauth2/v2.0/authorize": "microsoft",
                   "/kakao/oauth/authorize": "kakao"}
        with LOCK:
            if url.path in consent:
                if not q.get("client_id") or not q.get("redirect_uri"):
                    return self._send(400, {"error": "invalid_request"})
                code = "code-" + secrets.token_hex(8)
                login = q.get("login_hint") or "user-%s" % q["client_id"][:6]
                CODES[code] = {"provider": consent[url.path], "client_id": q["client_id"],
                               "redirect_uri": q["redirect_uri"], "scope": q.get("scope", ""), "login": login}
                back = q["redirect_uri"] + ("&" if "?" in q["redirect_uri"] else "?") + urlencode({"code": code, "state": q.get("state", "")})
                return self._send(302, {"redirect": back}, [("Location", back)])
            if url.path == "/google/oauth2/v2/userinfo":
                grant = self._grant()
                if grant is None:
                    return self._send(401, {"error": {"code": 401, "message": "Invalid Credentials"}})
                return self._send(200, {"email": "%s@gmail.example" % grant["login"], "verified_email": True})
        self._send(404, {"error": "not_found"})

    def do_POST(self):
        url = urlparse(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        endpoints = {"/google/token": "google", "/microsoft/common/oauth2/v2.0/token": "microsoft", "/kakao/oauth/token": "kakao"}
        with LOCK:
            if url.path in endpoints:
                form = {k: v[0] for k, v in parse_qs(raw).items()}
                return self._send(*token(endpoints[url.path], form))
            if url.path == "/google/gmail/v1/users/me/messages/send":
                grant = self._grant()
                if grant is None:
                    return self._send(401, {"error": {"code": 401, "message": "Invalid Credentials"}})
                if "gmail.send" not in grant["scope"]:
                    return self._send(403, {"error": {"code": 403, "message": "Insufficient Permission"}})
                body = json.loads(raw or "{}")
                if not body.get("raw"):
                    return self._send(400, {"error": {"code": 400, "message": "'raw' RFC822 payload message string or uploading message via /upload/* URL required"}})
                msg = {"id": secrets.token_hex(8), "threadId": secrets.token_hex(8), "labelIds": ["SENT"], "raw": body["raw"]}
                SENT.append(msg)
                return self._send(200, {k: v for k, v in msg.items() if k != "raw"})
        self._send(404, {"error": "not_found"})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
