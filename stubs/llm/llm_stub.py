#!/usr/bin/env python3
"""Local stand-in for the LLM APIs soltemex calls (no real model behind it).

Stands in for:
  - OpenAI-compatible Chat Completions  POST .../chat/completions (also "stream": true SSE),
    GET .../models, POST .../embeddings  (OpenAI, DeepSeek, DashScope/Qwen, OpenRouter, account relay)
  - OpenAI Responses API                POST .../responses (SSE)          (ChatGptOAuthProvider)
  - Anthropic Messages                  POST .../v1/messages               (AnthropicProvider)
  - Google Gemini                       POST .../models/<m>:generateContent, GET .../models
  - Ollama                              GET /api/tags, POST /api/show, /api/chat, /api/embed(dings)
  - Claude bridge                       GET /v1/health, POST /v1/complete-v2, /v1/stream-complete

Every reply is computed from the request: the text answers the last user message (or the last
tool result), and when tools are offered and the user text names one of them, the reply is a
call of that tool with arguments filled from the user text (an argument with a fixed set of
values takes the one the text names); a text naming tools several times calls each in turn.
Token counts are word counts.

Start:  python3 stubs/llm/llm_stub.py [--port N]   (N=0 picks a free port)
The first line printed is "LISTENING <port>".  Any API key is accepted.
"""
import argparse
import hashlib
import json
import re
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


# --------------------------------------------------------------------------- reply logic

def words(text):
    return len(re.findall(r"\S+", text or ""))


def content_text(content):
    """Text of a message content in any of the providers' shapes."""
    if content is None:
        return ""
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        out = []
        for part in content:
            if isinstance(part, str):
                out.append(part)
            elif isinstance(part, dict):
                if part.get("type") in ("text", "input_text", "output_text") or "text" in part:
                    out.append(part.get("text") or "")
                elif part.get("type") == "tool_result":
                    out.append(content_text(part.get("content")))
        return "\n".join(t for t in out if t)
    if isinstance(content, dict):
        return content.get("text") or ""
    return str(content)


def count_images(content):
    if not isinstance(content, list):
        return 0
    return sum(1 for p in content if isinstance(p, dict) and p.get("type") in ("image", "image_url", "input_image", "document"))


def fill_arguments(schema, text):
    """Arguments for a tool call: each required (else first) property gets a value from the text."""
    props = (schema or {}).get("properties") or {}
    required = (schema or {}).get("required") or list(props.keys())[:1]
    args = {}
    for name in required:
        ptype = (props.get(name) or {}).get("type", "string")
        choices = (props.get(name) or {}).get("enum")
        if choices:
            named = [c for c in choices if re.search(r"(?<![\w])" + re.escape(str(c)) + r"(?![\w])", text, re.I)]
            args[name] = (named or choices)[0]
        elif ptype in ("integer", "number"):
            m = re.search(r"-?\d+(?:\.\d+)?", text)
            num = float(m.group(0)) if m else 0
            args[name] = int(num) if ptype == "integer" else num
        elif ptype == "boolean":
            args[name] = not re.search(r"\b(no|false|not)\b", text, re.I)
        elif ptype == "array":
            args[name] = [w for w in re.findall(r"[\w./-]+", text)][:3]
        elif ptype == "object":
            args[name] = {}
        else:
            quoted = re.search(r"[\"'`]([^\"'`]+)[\"'`]", text)
            args[name] = quoted.group(1) if quoted else text.strip()[:200]
    return args


def decide(turns, tools, tool_result=None):
    """turns: list of (role, text). tools: list of (name, description, schema).
    Returns (text, [tool calls as (name, args)])."""
    if tool_result is not None:
        name, result = tool_result
        return ("Tool %s returned: %s" % (name or "call", result.strip()[:1000]), [])
    user = ""
    for role, text in reversed(turns):
        if role == "user" and text.strip():
            user = text.strip()
            break
    lowered = user.lower()
    # Each naming of a tool is one call; with several, each takes its arguments from its part of the text.
    named = sorted([(m.start(), name, schema) for name, _desc, schema in tools if name
                    for m in re.finditer(r"(?<![\w])" + re.escape(name.lower()) + r"(?![\w])", lowered)],
                   key=lambda t: t[0])
    if named:
        ends = [start for start, _n, _s in named[1:]] + [len(user)]
        starts = [0] + ends[:-1]
        return ("", [(name, fill_arguments(schema, user[a:b])) for (_p, name, schema), a, b in zip(named, starts, ends)])
    if not user:
        return ("(no user message)", [])
    return ("Reply to: " + user, [])


def call_id(prefix="call"):
    return "%s_%s" % (prefix, uuid.uuid4().hex[:12])


# --------------------------------------------------------------------------- request parsing

def openai_turns(messages):
    turns, tool_result, names = [], None, {}
    for m in messages or []:
        role = m.get("role")
        for tc in m.get("tool_calls") or []:
            names[tc.get("id")] = (tc.get("function") or {}).get("name")
        if role == "tool":
            tool_result = (names.get(m.get("tool_call_id")), content_text(m.get("content")))
        else:
            turns.append((role, content_text(m.get("content"))))
            if role == "user":
                tool_result = None
    return turns, tool_result


def openai_tools(tools):
    out = []
    for t in tools or []:
        fn = t.get("function") or t
        out.append((fn.get("name"), fn.get("description", ""), fn.get("parameters") or {}))
    return out


# --------------------------------------------------------------------------- handler

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("[llm-stub] " + (fmt % args) + "\n")

    # ---- helpers
    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return None

    def send_json(self, obj, status=200):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def start_sse(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True

    def sse(self, data, event=None):
        chunk = ""
        if event:
            chunk += "event: %s\n" % event
        chunk += "data: %s\n\n" % (data if isinstance(data, str) else json.dumps(data))
        self.wfile.write(chunk.encode())
        self.wfile.flush()

    # ---- routing
    def do_GET(self):
        path = self.path.split("?")[0]
        if path.endswith("/v1/health") or path == "/health":
            return self.send_json({"status": "ok"})
        if path == "/api/tags":
            return self.send_json({"models": [
                {"name": "qwen2.5:7b", "size": 4683087332, "details": {"family": "qwen2"}},
                {"name": "llama3.1:8b", "size": 4920753328, "details": {"family": "llama"}},
            ]})
        if re.search(r"/models$", path):
            if "generativelanguage" in path or "/v1beta" in path:
                return self.send_json({"models": [{"name": "models/gemini-2.5-flash"}, {"name": "models/gemini-3.5-flash-lite"}]})
            return self.send_json({"object": "list", "data": [{"id": "gpt-5.4-nano", "object": "model"}, {"id": "gpt-5.4-mini", "object": "model"}]})
        self.send_json({"error": {"message": "not found: " + path, "type": "not_found"}}, 404)

    def do_POST(self):
        path = self.path.split("?")[0]
        req = self.body()
        if req is None:
            return self.send_json({"error": {"message": "invalid JSON body", "type": "invalid_request_error"}}, 400)
        if path.endswith("/chat/completions"):
            return self.openai_chat(req)
        if path.endswith("/responses"):
            return self.openai_responses(req)
        if path.endswith("/embeddings") or path in ("/api/embed", "/api/embeddings"):
            return self.embeddings(req, path)
        if path.endswith("/v1/messages") or path.endswith("/messages"):
            return self.anthropic(req)
        m = re.search(r"/models/([^/:]+):(generateContent|streamGenerateContent)$", path)
        if m:
            return self.gemini(req, m.group(1))
        if path == "/api/chat":
            return self.ollama_chat(req)
        if path == "/api/show":
            return self.send_json({"model_info": {"general.architecture": "qwen2", "qwen2.context_length": 32768}})
        if path.endswith("/v1/complete-v2"):
            return self.bridge(req, stream=False)
        if path.endswith("/v1/stream-complete"):
            return self.bridge(req, stream=True)
        self.send_json({"error": {"message": "not found: " + path, "type": "not_found"}}, 404)

    # ---- OpenAI chat completions
    def openai_chat(self, req):
        if not req.get("messages"):
            return self.send_json({"error": {"message": "messages is required", "type": "invalid_request_error"}}, 400)
        model = req.get("model") or "gpt-stub"
        turns, tool_result = openai_turns(req.get("messages"))
        tools = openai_tools(req.get("tools"))
        if req.get("tool_choice") == "none":
            tools = []
        text, calls = decide(turns, tools, tool_result)
        prompt_tokens = sum(words(t) for _r, t in turns)
        usage = {"prompt_tokens": prompt_tokens, "completion_tokens": words(text),
                 "total_tokens": prompt_tokens + words(text), "prompt_tokens_details": {"cached_tokens": 0}}
        tool_calls = [{"id": call_id(), "type": "function",
                       "function": {"name": n, "arguments": json.dumps(a)}} for n, a in calls]
        finish = "tool_calls" if tool_calls else "stop"
        if req.get("stream"):
            self.start_sse()
            base = {"id": call_id("chatcmpl"), "object": "chat.completion.chunk", "model": model}
            for piece in re.findall(r"\S+\s*", text):
                self.sse(dict(base, choices=[{"index": 0, "delta": {"content": piece}, "finish_reason": None}]))
            for i, tc in enumerate(tool_calls):
                self.sse(dict(base, choices=[{"index": 0, "delta": {"tool_calls": [dict(tc, index=i)]}, "finish_reason": None}]))
            self.sse(dict(base, choices=[{"index": 0, "delta": {}, "finish_reason": finish}]))
            if (req.get("stream_options") or {}).get("include_usage"):
                self.sse(dict(base, choices=[], usage=usage))
            self.sse("[DONE]")
            return
        message = {"role": "assistant", "content": text if text else None}
        if tool_calls:
            message["tool_calls"] = tool_calls
        self.send_json({"id": call_id("chatcmpl"), "object": "chat.completion", "created": int(time.time()),
                        "model": model, "choices": [{"index": 0, "message": message, "finish_reason": finish}],
                        "usage": usage})

    # ---- OpenAI Responses API (SSE)
    def openai_responses(self, req):
        turns, tool_result, names = [], None, {}
        items = req.get("input") or []
        if isinstance(items, str):
            items = [{"role": "user", "content": items}]
        for it in items:
            kind = it.get("type")
            if kind == "function_call":
                names[it.get("call_id")] = it.get("name")
            elif kind == "function_call_output":
                tool_result = (names.get(it.get("call_id")), it.get("output") or "")
            else:
                turns.append((it.get("role"), content_text(it.get("content"))))
                if it.get("role") == "user":
                    tool_result = None
        tools = [(t.get("name"), t.get("description", ""), t.get("parameters") or {}) for t in req.get("tools") or [] if t.get("type") == "function"]
        text, calls = decide(turns, tools, tool_result)
        self.start_sse()
        for piece in re.findall(r"\S+\s*", text):
            self.sse({"type": "response.output_text.delta", "delta": piece})
        for n, a in calls:
            self.sse({"type": "response.output_item.done",
                      "item": {"type": "function_call", "call_id": call_id(), "name": n, "arguments": json.dumps(a)}})
        inp = sum(words(t) for _r, t in turns) + words(req.get("instructions"))
        self.sse({"type": "response.completed", "response": {"usage": {
            "input_tokens": inp, "output_tokens": words(text), "input_tokens_details": {"cached_tokens": 0}}}})

    # ---- embeddings
    def embeddings(self, req, path):
        inputs = req.get("input")
        if inputs is None:
            inputs = req.get("prompt", "")
        if isinstance(inputs, str):
            inputs = [inputs]
        vectors = [embed(t) for t in inputs]
        if path.startswith("/api/"):
            if path == "/api/embeddings":
                return self.send_json({"embedding": vectors[0]})
            return self.send_json({"model": req.get("model"), "embeddings": vectors})
        self.send_json({"object": "list", "model": req.get("model"),
                        "data": [{"object": "embedding", "index": i, "embedding": v} for i, v in enumerate(vectors)],
                        "usage": {"prompt_tokens": sum(words(t) for t in inputs), "total_tokens": sum(words(t) for t in inputs)}})

    # ---- Anthropic messages
    def anthropic(self, req):
        if not req.get("max_tokens"):
            return self.send_json({"type": "error", "error": {"type": "invalid_request_error", "message": "max_tokens: Field required"}}, 400)
        turns, tool_result, names = [], None, {}
        for m in req.get("messages") or []:
            content = m.get("content")
            if isinstance(content, list):
                for block in content:
                    if not isinstance(block, dict):
                        continue
                    if block.get("type") == "tool_use":
                        names[block.get("id")] = block.get("name")
                    elif block.get("type") == "tool_result":
                        tool_result = (names.get(block.get("tool_use_id")), content_text(block.get("content")))
            text = content_text(content)
            if text or not isinstance(content, list):
                turns.append((m.get("role"), text))
                if m.get("role") == "user" and text:
                    tool_result = None
        tools = [(t.get("name"), t.get("description", ""), t.get("input_schema") or {}) for t in req.get("tools") or [] if "input_schema" in t]
        text, calls = decide(turns, tools, tool_result)
        blocks = ([{"type": "text", "text": text}] if text else []) + \
                 [{"type": "tool_use", "id": call_id("toolu"), "name": n, "input": a} for n, a in calls]
        system = req.get("system")
        inp = sum(words(t) for _r, t in turns) + words(content_text(system) if system is not None else "")
        self.send_json({"id": call_id("msg"), "type": "message", "role": "assistant", "model": req.get("model"),
                        "content": blocks, "stop_reason": "tool_use" if calls else "end_turn", "stop_sequence": None,
                        "usage": {"input_tokens": inp, "output_tokens": words(text),
                                  "cache_read_input_tokens": 0, "cache_creation_input_tokens": 0}})

    # ---- Gemini
    def gemini(self, req, model):
        turns, tool_result = [], None
        for c in req.get("contents") or []:
            texts = []
            for p in c.get("parts") or []:
                if "text" in p:
                    texts.append(p["text"])
                if "functionResponse" in p:
                    fr = p["functionResponse"]
                    tool_result = (fr.get("name"), str((fr.get("response") or {}).get("result", "")))
            if texts:
                turns.append(("user" if c.get("role", "user") == "user" else "assistant", "\n".join(texts)))
                if c.get("role", "user") == "user":
                    tool_result = None
        tools = []
        for t in req.get("tools") or []:
            for fd in t.get("functionDeclarations") or []:
                tools.append((fd.get("name"), fd.get("description", ""), fd.get("parameters") or {}))
        text, calls = decide(turns, tools, tool_result)
        parts = ([{"text": text}] if text else []) + [{"functionCall": {"name": n, "args": a}} for n, a in calls]
        inp = sum(words(t) for _r, t in turns)
        self.send_json({"candidates": [{"content": {"role": "model", "parts": parts}, "finishReason": "STOP"}],
                        "usageMetadata": {"promptTokenCount": inp, "candidatesTokenCount": words(text),
                                          "totalTokenCount": inp + words(text)}, "modelVersion": model})

    # ---- Ollama
    def ollama_chat(self, req):
        turns, tool_result, last_call = [], None, None
        for m in req.get("messages") or []:
            if m.get("role") == "tool":
                tool_result = (m.get("tool_name") or last_call, m.get("content") or "")
                continue
            for tc in m.get("tool_calls") or []:
                last_call = (tc.get("function") or {}).get("name")
            turns.append((m.get("role"), m.get("content") or ""))
            if m.get("role") == "user":
                tool_result = None
        text, calls = decide(turns, openai_tools(req.get("tools")), tool_result)
        message = {"role": "assistant", "content": text}
        if calls:
            message["tool_calls"] = [{"function": {"name": n, "arguments": a}} for n, a in calls]
        inp = sum(words(t) for _r, t in turns)
        self.send_json({"model": req.get("model"), "created_at": time.strftime("%Y-%m-%dT%H:%M:%SZ"),
                        "message": message, "done": True, "done_reason": "stop",
                        "prompt_eval_count": inp, "eval_count": words(text)})

    # ---- Claude bridge
    def bridge(self, req, stream):
        turns, tool_result, names = [], None, {}
        for m in req.get("messages") or []:
            for b in m.get("toolUseBlocks") or []:
                names[b.get("id")] = b.get("name")
            if m.get("toolResultId"):
                tool_result = (names.get(m.get("toolResultId")), m.get("toolResultContent") or "")
            elif m.get("content"):
                turns.append((m.get("role"), m.get("content")))
                if m.get("role") == "user":
                    tool_result = None
        if not req.get("messages"):
            turns.append(("user", req.get("prompt") or ""))
        tools = [(t.get("name"), t.get("description", ""), t.get("input_schema") or {}) for t in req.get("tools") or []]
        text, calls = decide(turns, tools, tool_result)
        inp = sum(words(t) for _r, t in turns) + words(req.get("systemPrompt"))
        usage = {"inputTokens": inp, "outputTokens": words(text), "cacheReadTokens": 0, "cacheCreationTokens": 0}
        finish = "tool_use" if calls else "end_turn"
        if stream:
            self.start_sse()
            for piece in re.findall(r"\S+\s*", text):
                self.sse({"text": piece}, event="token")
            self.sse({"data": {"usage": usage, "finishReason": finish}}, event="done")
            return
        self.send_json({"success": True, "data": {
            "content": text, "finishReason": finish, "usage": usage,
            "toolUseBlocks": [{"id": call_id("toolu"), "name": n, "input": a} for n, a in calls],
            "costUsd": 0.0, "durationMs": 1, "durationApiMs": 1, "numTurns": 1}})


def embed(text, dims=16):
    """A fixed-length vector derived from the text's words (same text, same vector)."""
    vec = [0.0] * dims
    for w in re.findall(r"\w+", (text or "").lower()):
        h = hashlib.sha256(w.encode()).digest()
        vec[h[0] % dims] += 1.0 if h[1] % 2 == 0 else -1.0
    norm = sum(v * v for v in vec) ** 0.5 or 1.0
    return [v / norm for v in vec]


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8899)
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
