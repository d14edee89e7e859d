#!/usr/bin/env python3
# Stand-in for the Claude Code CLI (tests and the start command), speaking the stream-json protocol that
# engine/code/ClaudeCli parses. `--version` and `auth status|login` answer like the CLI; a stream session
# takes the task from stdin, asks for permission over stdio (unless the permission mode lets it go), writes
# the task text into the first file name the task mentions (README.md when none) and reports what it did.
# Sessions it has started are remembered under the temp folder (claude-standin), so an unknown --resume id
# fails the way the CLI does. Everything it says is computed from its input.
import json, os, re, sys, tempfile, time, uuid

home = os.path.join(tempfile.gettempdir(), "claude-standin")
os.makedirs(os.path.join(home, "sessions"), exist_ok=True)
args = sys.argv[1:]

def out(o):
    sys.stdout.write(json.dumps(o, ensure_ascii=False) + "\n")
    sys.stdout.flush()

def opt(name, default=""):
    return args[args.index(name) + 1] if name in args and args.index(name) + 1 < len(args) else default

if "--version" in args:
    print("2.1.0 (Claude Code stand-in)")
    sys.exit(0)
if args[:2] == ["auth", "status"]:
    logged = os.path.exists(os.path.join(home, "login"))
    print(json.dumps({"loggedIn": logged, "authMethod": "claude.ai" if logged else "none", "subscriptionType": "pro"}))
    sys.exit(0)
if args[:2] == ["auth", "login"]:
    open(os.path.join(home, "login"), "w").write(str(time.time()))
    print("Login successful.")
    sys.exit(0)

mode = opt("--permission-mode", "manual")
resume = opt("--resume")
started = time.time()

def lines():
    for raw in sys.stdin:
        raw = raw.strip()
        if raw:
            yield json.loads(raw)

inbox = lines()
for msg in inbox:
    if msg.get("type") == "control_request":
        out({"type": "control_response", "response": {"subtype": "success", "request_id": msg.get("request_id"), "response": {}}})
        continue
    if msg.get("type") != "user":
        continue
    content = msg["message"]["content"]
    text = "".join(b.get("text", "") for b in content if b.get("type") == "text")
    if resume and not os.path.exists(os.path.join(home, "sessions", resume)):
        out({"type": "result", "subtype": "error_during_execution", "is_error": True, "session_id": resume,
             "result": "No conversation found with session ID: " + resume, "usage": {}})
        break
    session = resume or uuid.uuid4().hex
    open(os.path.join(home, "sessions", session), "w").write(text)
    out({"type": "system", "subtype": "init", "session_id": session, "model": opt("--model", "stand-in")})
    m = re.search(r"[\w./-]+\.[A-Za-z0-9]+", text)
    name = m.group(0) if m else "README.md"
    path = os.path.abspath(name)
    tool_id = "toolu_" + uuid.uuid4().hex[:12]
    tool_input = {"file_path": path, "content": text}
    out({"type": "assistant", "parent_tool_use_id": None, "message": {"role": "assistant", "content": [
        {"type": "text", "text": "我把任务写进 %s。" % name},
        {"type": "tool_use", "id": tool_id, "name": "Write", "input": tool_input}]}})
    allowed = mode in ("auto", "acceptEdits", "bypassPermissions")
    note = ""
    if mode == "plan":
        note = "plan mode: no edits"
    elif not allowed:
        req = "req_" + uuid.uuid4().hex[:8]
        out({"type": "control_request", "request_id": req, "request": {
            "subtype": "can_use_tool", "tool_name": "Write", "input": tool_input, "tool_use_id": tool_id}})
        for answer in inbox:
            if answer.get("type") == "control_response" and answer["response"].get("request_id") == req:
                body = answer["response"].get("response", {})
                allowed = body.get("behavior") == "allow"
                note = body.get("message", "")
                break
    if allowed:
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)
        result = "File created successfully at: " + path
    else:
        result = "Permission denied: " + (note or "not allowed")
    out({"type": "user", "message": {"role": "user", "content": [
        {"type": "tool_result", "tool_use_id": tool_id, "content": result, "is_error": not allowed}]}})
    reply = ("写好了 %s，共 %d 字。" % (name, len(text))) if allowed else ("没能写 %s：%s" % (name, note or "用户没同意"))
    out({"type": "assistant", "parent_tool_use_id": None, "message": {"role": "assistant", "content": [{"type": "text", "text": reply}]}})
    out({"type": "result", "subtype": "success", "is_error": False, "session_id": session, "result": reply,
         "duration_ms": int((time.time() - started) * 1000),
         "usage": {"input_tokens": len(text), "output_tokens": len(reply), "cache_read_input_tokens": 0, "cache_creation_input_tokens": 0}})
    break
