#!/usr/bin/env python3
"""Local stand-in for the messaging services the plug-ins call: Slack Web API, Telegram Bot API,
Discord REST v10, Microsoft Graph (Teams), KakaoWork API and LINE WORKS API.

It keeps in memory the users, channels and messages it is sent and answers every read from them.
A caller is known by its token: each new token becomes a user of that service (Slack `xoxb-` and
Discord `Bot ` tokens are bots, Slack `xoxp-` and plain Discord tokens are people); a channel or
chat comes into being when something is posted to it, and whoever posts there is a member.

    python3 messaging_stub.py [port]        (port 0 or none: a free port; prints "PORT <n>")

Base URLs (the plug-ins' `SOLTEMEX_PLUGIN_<ID>_API_URL` settings):
    slack      http://127.0.0.1:<port>/slack/api
    telegram   http://127.0.0.1:<port>/telegram
    discord    http://127.0.0.1:<port>/discord/api/v10
    teams      http://127.0.0.1:<port>/teams/v1.0
    kakaowork  http://127.0.0.1:<port>/kakaowork/v1
    lineworks  http://127.0.0.1:<port>/lineworks/v1.0
"""
import itertools
import json
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

LOCK = threading.Lock()
IDS = itertools.count(1001)


def next_id():
    return next(IDS)


def now_ts():
    return int(time.time())


class Service:
    """Users by token, channels by id, and a message list per channel."""

    def __init__(self):
        self.users = {}      # token -> user dict
        self.channels = {}   # channel id -> channel dict (with "members": set of user ids)
        self.messages = {}   # channel id -> list of message dicts

    def user(self, token, make):
        if token not in self.users:
            self.users[token] = make(token)
        return self.users[token]

    def channel(self, cid, make):
        if cid not in self.channels:
            self.channels[cid] = make(cid)
            self.messages[cid] = []
        return self.channels[cid]


def public(d):
    return {k: v for k, v in d.items() if k != "members"}


# ── Slack ─────────────────────────────────────────────────────────────

SLACK = Service()
_last_slack_ts = [0.0]


def slack_ts():
    t = max(time.time(), _last_slack_ts[0] + 0.000001)
    _last_slack_ts[0] = t
    return "%.6f" % t


def slack_user(token):
    name = token.split("-", 1)[-1] or "user"
    uid = "U%06d" % next_id()
    user = {"id": uid, "name": name, "real_name": name.capitalize(), "team_id": "T0STUB", "is_bot": token.startswith("xoxb-")}
    if user["is_bot"]:
        user["bot_id"] = "B" + uid[1:]
    return user


def slack_channel_id(ref):
    """A channel is named by id (C...) or by name (#general / general)."""
    name = ref.lstrip("#")
    for cid, ch in SLACK.channels.items():
        if cid == ref or ch["name"] == name:
            return cid
    return None


def slack(method, token, args):
    if not token:
        return {"ok": False, "error": "not_authed"}
    me = SLACK.user(token, slack_user)

    if method == "auth.test":
        out = {"ok": True, "user_id": me["id"], "user": me["name"], "team": "stub", "team_id": "T0STUB"}
        if me["is_bot"]:
            out["bot_id"] = me["bot_id"]
        return out

    if method == "chat.postMessage":
        ref, text = args.get("channel"), args.get("text")
        if not ref:
            return {"ok": False, "error": "channel_not_found"}
        if not text:
            return {"ok": False, "error": "no_text"}
        cid = slack_channel_id(ref)
        if cid is None:
            # An id-shaped name (C0123ABC) is kept as the id; any other name gets a new id.
            is_id = re.fullmatch(r"[CDG][A-Z0-9]{6,}", ref) is not None
            cid = ref if is_id else "C%06d" % next_id()
            name = ref.lower() if is_id else ref.lstrip("#")
            SLACK.channel(cid, lambda c: {"id": c, "name": name, "is_channel": True, "created": now_ts(), "members": set()})
        ch = SLACK.channels[cid]
        ch["members"].add(me["id"])
        msg = {"type": "message", "ts": slack_ts(), "user": me["id"], "text": text, "team": "T0STUB"}
        if me["is_bot"]:
            msg["bot_id"] = me["bot_id"]
        if args.get("thread_ts"):
            msg["thread_ts"] = args["thread_ts"]
        SLACK.messages[cid].append(msg)
        return {"ok": True, "channel": cid, "ts": msg["ts"], "message": msg}

    if method == "conversations.history":
        cid = slack_channel_id(args.get("channel", ""))
        if cid is None:
            return {"ok": False, "error": "channel_not_found"}
        msgs = SLACK.messages[cid]
        if args.get("oldest"):
            msgs = [m for m in msgs if float(m["ts"]) > float(args["oldest"])]
        if args.get("latest"):
            msgs = [m for m in msgs if float(m["ts"]) < float(args["latest"])]
        limit = int(args.get("limit") or 100)
        newest_first = list(reversed(msgs))
        return {"ok": True, "messages": newest_first[:limit], "has_more": len(newest_first) > limit}

    if method == "conversations.list":
        limit = int(args.get("limit") or 100)
        chans = [dict(public(ch), is_member=me["id"] in ch["members"], num_members=len(ch["members"]))
                 for ch in SLACK.channels.values()]
        return {"ok": True, "channels": chans[:limit]}

    if method == "users.list":
        limit = int(args.get("limit") or 100)
        return {"ok": True, "members": list(SLACK.users.values())[:limit]}

    if method == "users.info":
        for u in SLACK.users.values():
            if u["id"] == args.get("user"):
                return {"ok": True, "user": u}
        return {"ok": False, "error": "user_not_found"}

    if method in ("reactions.add", "chat.delete"):
        cid = slack_channel_id(args.get("channel", ""))
        if cid is None:
            return {"ok": False, "error": "channel_not_found"}
        ts = args.get("timestamp") if method == "reactions.add" else args.get("ts")
        msg = next((m for m in SLACK.messages[cid] if m["ts"] == ts), None)
        if msg is None:
            return {"ok": False, "error": "message_not_found"}
        if method == "chat.delete":
            if msg["user"] != me["id"]:
                return {"ok": False, "error": "cant_delete_message"}
            SLACK.messages[cid].remove(msg)
            return {"ok": True, "channel": cid, "ts": ts}
        name = args.get("name")
        reaction = next((r for r in msg.setdefault("reactions", []) if r["name"] == name), None)
        if reaction is None:
            msg["reactions"].append({"name": name, "users": [me["id"]], "count": 1})
        elif me["id"] in reaction["users"]:
            return {"ok": False, "error": "already_reacted"}
        else:
            reaction["users"].append(me["id"])
            reaction["count"] += 1
        return {"ok": True}

    if method == "search.messages":
        if not token.startswith("xoxp-"):
            return {"ok": False, "error": "not_allowed_token_type"}
        q = (args.get("query") or "").lower()
        matches = [dict(m, channel={"id": cid, "name": SLACK.channels[cid]["name"]})
                   for cid, msgs in SLACK.messages.items() for m in msgs if q in m["text"].lower()]
        if args.get("sort_dir", "desc") == "desc":
            matches.reverse()
        count = int(args.get("count") or 20)
        return {"ok": True, "query": args.get("query"), "messages": {"total": len(matches), "matches": matches[:count]}}

    return {"ok": False, "error": "unknown_method"}


# ── Telegram ──────────────────────────────────────────────────────────

TELEGRAM = Service()
UPDATE_IDS = itertools.count(1)


def telegram_bot(token):
    head = token.split(":", 1)[0]
    bot_id = int(head) if head.isdigit() else next_id()
    return {"id": bot_id, "is_bot": True, "first_name": "Bot %d" % bot_id, "username": "bot%d_bot" % bot_id, "updates": []}


def telegram(token, method, args):
    bot = TELEGRAM.user(token, telegram_bot)
    me = {k: v for k, v in bot.items() if k != "updates"}
    if method == "getMe":
        return 200, {"ok": True, "result": me}
    if method in ("sendMessage", "sendPhoto", "sendDocument"):
        chat_id = args.get("chat_id")
        field = {"sendMessage": "text", "sendPhoto": "photo", "sendDocument": "document"}[method]
        if chat_id in (None, ""):
            return 400, {"ok": False, "error_code": 400, "description": "Bad Request: chat_id is empty"}
        if not args.get(field):
            return 400, {"ok": False, "error_code": 400, "description": "Bad Request: %s is empty" % field}
        chat = TELEGRAM.channel(str(chat_id), lambda c: {"id": int(c) if c.lstrip("-").isdigit() else c, "type": "group", "title": "chat %s" % c, "members": set()})
        chat["members"].add(token)
        msg = {"message_id": len(TELEGRAM.messages[str(chat_id)]) + 1, "from": me, "chat": public(chat), "date": now_ts()}
        if field == "text":
            msg["text"] = args["text"]
        elif field == "photo":
            msg["photo"] = [{"file_id": args["photo"], "width": 0, "height": 0}]
        else:
            msg["document"] = {"file_id": args["document"]}
        if args.get("caption"):
            msg["caption"] = args["caption"]
        TELEGRAM.messages[str(chat_id)].append(msg)
        # Every other bot in the chat receives the message as an update.
        for other in chat["members"]:
            if other != token:
                TELEGRAM.users[other]["updates"].append({"update_id": next(UPDATE_IDS), "message": msg})
        return 200, {"ok": True, "result": msg}
    if method == "getUpdates":
        offset = int(args.get("offset") or 0)
        limit = int(args.get("limit") or 100)
        if offset:
            bot["updates"] = [u for u in bot["updates"] if u["update_id"] >= offset]
        return 200, {"ok": True, "result": bot["updates"][:limit]}
    return 404, {"ok": False, "error_code": 404, "description": "Not Found"}


# ── Discord ───────────────────────────────────────────────────────────

DISCORD = Service()
GUILD = {"id": "900000000000000001", "name": "stub guild"}


def discord_user(auth):
    is_bot = auth.startswith("Bot ")
    name = auth.split(" ", 1)[-1].split(".", 1)[0] or "user"
    return {"id": str(next_id()), "username": name, "bot": is_bot}


def discord(auth, method, parts, query, body):
    if not auth:
        return 401, {"message": "401: Unauthorized", "code": 0}
    me = DISCORD.user(auth, discord_user)
    if parts == ["users", "@me"]:
        return 200, me
    if parts == ["users", "@me", "guilds"]:
        joined = any(me["id"] in ch["members"] for ch in DISCORD.channels.values())
        return 200, [GUILD] if joined else []
    if len(parts) == 3 and parts[0] == "guilds" and parts[2] == "channels":
        if parts[1] != GUILD["id"]:
            return 404, {"message": "Unknown Guild", "code": 10004}
        return 200, [public(ch) for ch in DISCORD.channels.values()]
    if len(parts) >= 2 and parts[0] == "channels":
        cid = parts[1]
        if len(parts) == 3 and parts[2] == "messages" and method == "POST":
            if not body.get("content"):
                return 400, {"message": "Cannot send an empty message", "code": 50006}
            ch = DISCORD.channel(cid, lambda c: {"id": c, "type": 0, "name": "channel-%s" % c[-4:], "guild_id": GUILD["id"], "members": set()})
            ch["members"].add(me["id"])
            msg = {"id": str(next_id()), "channel_id": cid, "guild_id": GUILD["id"], "author": me,
                   "content": body["content"], "timestamp": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
                   "tts": bool(body.get("tts", False))}
            if body.get("message_reference"):
                msg["message_reference"] = body["message_reference"]
            DISCORD.messages[cid].append(msg)
            return 200, msg
        if cid not in DISCORD.channels:
            return 404, {"message": "Unknown Channel", "code": 10003}
        if len(parts) == 2:
            return 200, public(DISCORD.channels[cid])
        if len(parts) == 3 and parts[2] == "messages":
            msgs = DISCORD.messages[cid]
            if query.get("after"):
                msgs = [m for m in msgs if int(m["id"]) > int(query["after"])]
            limit = int(query.get("limit") or 50)
            return 200, list(reversed(msgs))[:limit]
    return 404, {"message": "404: Not Found", "code": 0}


# ── Microsoft Graph (Teams) ───────────────────────────────────────────

TEAMS = Service()
TEAM_LIST = {}   # team id -> team dict (with "members")


def graph_user(token):
    name = token or "user"
    return {"id": "u-%d" % next_id(), "displayName": name, "userPrincipalName": "%s@stub.example" % name}


def graph_message(me, body):
    return {"id": str(next_id()), "createdDateTime": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
            "from": {"user": {"id": me["id"], "displayName": me["displayName"]}},
            "body": body.get("body", {})}


def graph_team_public(t):
    return {k: v for k, v in t.items() if k not in ("members", "channels")}


def graph(token, method, parts, query, body):
    if not token:
        return 401, {"error": {"code": "InvalidAuthenticationToken", "message": "Access token is empty."}}
    me = TEAMS.user(token, graph_user)
    if parts == ["me"]:
        return 200, me
    if parts == ["me", "chats"]:
        top = int(query.get("$top") or 50)
        return 200, {"value": [public(c) for c in TEAMS.channels.values() if me["id"] in c["members"]][:top]}
    if parts == ["me", "joinedTeams"]:
        return 200, {"value": [graph_team_public(t) for t in TEAM_LIST.values() if me["id"] in t["members"]]}
    if len(parts) == 3 and parts[0] == "chats" and parts[2] == "messages" and method == "POST":
        chat = TEAMS.channel(parts[1], lambda c: {"id": c, "chatType": "group", "topic": None, "members": set()})
        chat["members"].add(me["id"])
        msg = graph_message(me, body)
        TEAMS.messages[parts[1]].append(msg)
        return 201, msg
    if len(parts) >= 3 and parts[0] == "teams" and parts[2] == "channels":
        tid = parts[1]
        if len(parts) == 5 and parts[4] == "messages" and method == "POST":
            team = TEAM_LIST.setdefault(tid, {"id": tid, "displayName": "team %s" % tid, "channels": {}, "members": set()})
            team["members"].add(me["id"])
            team["channels"].setdefault(parts[3], {"id": parts[3], "displayName": "channel %s" % parts[3]})
            msg = graph_message(me, body)
            TEAMS.messages.setdefault("%s/%s" % (tid, parts[3]), []).append(msg)
            return 201, msg
        if len(parts) == 3:
            if tid not in TEAM_LIST:
                return 404, {"error": {"code": "NotFound", "message": "No team found with Group Id %s" % tid}}
            return 200, {"value": list(TEAM_LIST[tid]["channels"].values())}
    return 404, {"error": {"code": "UnknownError", "message": "Resource not found"}}



# ── KakaoWork ─────────────────────────────────────────────────────────

KAKAO = Service()
KAKAO_PEOPLE = {}   # email -> user


def kakao_person(email):
    if email not in KAKAO_PEOPLE:
        KAKAO_PEOPLE[email] = {"id": str(next_id()), "name": email.split("@")[0], "emails": [email]}
    return KAKAO_PEOPLE[email]


def kakao_fail(code, message):
    return {"success": False, "error": {"code": code, "message": message}}


def kakao_conversation(user_ids):
    key = ",".join(sorted(user_ids))
    for c in KAKAO.channels.values():
        if c["key"] == key:
            return c
    cid = str(next_id())
    return KAKAO.channel(cid, lambda c: {"id": c, "type": "dm" if len(user_ids) == 1 else "group",
                                         "users_count": len(user_ids) + 1, "key": key, "members": set(user_ids)})


def kakao_send(bot, conv, args):
    msg = {"id": str(next_id()), "text": args["text"], "user_id": bot, "conversation_id": conv["id"],
           "send_time": now_ts(), "blocks": args.get("blocks", [])}
    KAKAO.messages[conv["id"]].append(msg)
    return {"success": True, "message": msg}


def kakaowork(token, method, path, query, body):
    if not token:
        return 401, kakao_fail("unauthorized", "app key required")
    bot = KAKAO.user(token, lambda t: "bot-%d" % next_id())
    people = {u["id"]: u for u in KAKAO_PEOPLE.values()}
    conv_public = lambda c: {k: v for k, v in c.items() if k not in ("members", "key")}
    if path == "users.find_by_email":
        user = KAKAO_PEOPLE.get(query.get("email", ""))
        return 200, {"success": True, "user": user} if user else kakao_fail("user_not_found", "user not found")
    if path == "users.list":
        limit = int(query.get("limit") or 100)
        return 200, {"success": True, "users": list(people.values())[:limit], "cursor": None}
    if path == "conversations.list":
        limit = int(query.get("limit") or 100)
        return 200, {"success": True, "conversations": [conv_public(c) for c in KAKAO.channels.values()][:limit], "cursor": None}
    if path == "conversations.users":
        conv = KAKAO.channels.get(query.get("conversation_id", ""))
        if conv is None:
            return 200, kakao_fail("conversation_not_found", "conversation not found")
        return 200, {"success": True, "users": [people[u] for u in conv["members"] if u in people]}
    if path == "conversations.open":
        ids = body.get("user_ids") or ([body["user_id"]] if body.get("user_id") else [])
        unknown = [u for u in ids if str(u) not in people]
        if not ids or unknown:
            return 200, kakao_fail("user_not_found", "unknown user ids: %s" % unknown)
        return 200, {"success": True, "conversation": conv_public(kakao_conversation([str(u) for u in ids]))}
    if path in ("messages.send", "messages.send_by_email"):
        if not body.get("text"):
            return 200, kakao_fail("invalid_parameter", "text is required")
        if path == "messages.send":
            conv = KAKAO.channels.get(str(body.get("conversation_id", "")))
            if conv is None:
                return 200, kakao_fail("conversation_not_found", "conversation not found")
        else:
            if not body.get("email"):
                return 200, kakao_fail("invalid_parameter", "email is required")
            conv = kakao_conversation([kakao_person(body["email"])["id"]])
        return 200, kakao_send(bot, conv, body)
    return 404, kakao_fail("not_found", "unknown API %s" % path)


# ── LINE WORKS ────────────────────────────────────────────────────────

LINEWORKS = Service()
LW_USERS = {}   # user id -> user


def lineworks(token, method, parts, query, body):
    if not token:
        return 401, {"code": "UNAUTHORIZED", "description": "Authentication failed"}
    LINEWORKS.user(token, lambda t: {"token": t})
    if len(parts) >= 2 and parts[0] == "bots":
        bot_id = parts[1]
        if len(parts) == 2:
            return 200, {"botId": bot_id, "botName": "bot %s" % bot_id, "description": "", "administrators": []}
        if len(parts) == 5 and parts[4] == "messages" and method == "POST":
            content = body.get("content") or {}
            if not content.get("type"):
                return 400, {"code": "INVALID_PARAMETER", "description": "content.type is required"}
            target = parts[3]
            if parts[2] == "users":
                LW_USERS.setdefault(target, {"userId": target, "userName": {"lastName": "", "firstName": target}, "email": "%s@stub.example" % target})
                key = "user/" + target
            else:
                LINEWORKS.channel(target, lambda c: {"channelId": c, "title": "channel %s" % c, "botId": bot_id, "members": set()})
                key = target
            LINEWORKS.messages.setdefault(key, []).append({"botId": bot_id, "content": content, "createdTime": now_ts()})
            return 201, None
    if parts == ["channels"]:
        count = int(query.get("count") or 100)
        return 200, {"channels": [public(c) for c in LINEWORKS.channels.values()][:count], "responseMetaData": {"nextCursor": None}}
    if len(parts) == 2 and parts[0] == "users":
        user = LW_USERS.get(parts[1])
        return (200, user) if user else (404, {"code": "NOT_FOUND", "description": "user not found"})
    return 404, {"code": "NOT_FOUND", "description": "resource not found"}


# ── HTTP ──────────────────────────────────────────────────────────────

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def _send(self, status, payload):
        data = b"" if payload is None else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n).decode("utf-8") if n else ""
        if not raw:
            return {}
        if "application/x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            return {k: v[0] for k, v in parse_qs(raw).items()}
        return json.loads(raw)

    def _bearer(self):
        auth = self.headers.get("Authorization") or ""
        return auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else ""

    def _handle(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [unquote(p) for p in url.path.split("/") if p]
        try:
            body = self._body() if method == "POST" else {}
        except ValueError:
            return self._send(400, {"ok": False, "error": "invalid_json"})
        with LOCK:
            if parts[:2] == ["slack", "api"] and len(parts) == 3:
                return self._send(200, slack(parts[2], self._bearer(), dict(query, **body)))
            if parts[:1] == ["telegram"] and len(parts) == 3 and parts[1].startswith("bot"):
                return self._send(*telegram(parts[1][3:], parts[2], dict(query, **body)))
            if parts[:3] == ["discord", "api", "v10"]:
                return self._send(*discord(self.headers.get("Authorization") or "", method, parts[3:], query, body))
            if parts[:2] == ["teams", "v1.0"]:
                return self._send(*graph(self._bearer(), method, parts[2:], query, body))
            if parts[:2] == ["kakaowork", "v1"] and len(parts) == 3:
                return self._send(*kakaowork(self._bearer(), method, parts[2], query, body))
            if parts[:2] == ["lineworks", "v1.0"]:
                return self._send(*lineworks(self._bearer(), method, parts[2:], query, body))
        self._send(404, {"error": "no such service: %s" % url.path})

    def do_GET(self):
        self._handle("GET")

    def do_POST(self):
        self._handle("POST")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
