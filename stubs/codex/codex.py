#!/usr/bin/env python3
# Stand-in for the Codex CLI (tests and the start command): `exec --json` reads the task from stdin and prints
# the JSONL events that engine/code/AgentCli parses. It lists its working folder with one command, and unless
# started read-only it writes the task text into the first file name the task mentions; its answer and usage
# are computed from the task, the prompt's last paragraph (the program's notes come before it).
import json, os, re, sys, uuid

def out(o):
    sys.stdout.write(json.dumps(o, ensure_ascii=False) + "\n")
    sys.stdout.flush()

args = sys.argv[1:]
if "--version" in args:
    print("codex-cli 0.50.0 (stand-in)")
    sys.exit(0)
if args[:2] == ["login", "status"]:
    print("Logged in using ChatGPT")
    sys.exit(0)
task = sys.stdin.read().rstrip("\n").split("\n\n")[-1]
out({"type": "thread.started", "thread_id": uuid.uuid4().hex})
listing = "\n".join(sorted(os.listdir(".")))
item = {"id": "item_0", "type": "command_execution", "command": "ls", "status": "in_progress"}
out({"type": "item.started", "item": item})
out({"type": "item.completed", "item": dict(item, status="completed", exit_code=0, aggregated_output=listing)})
m = re.search(r"[\w./-]+\.[A-Za-z0-9]+", task)
name = m.group(0) if m else "NOTES.md"
if "read-only" in args:
    reply = "只读模式，没有改 %s。" % name
else:
    with open(name, "w", encoding="utf-8") as f:
        f.write(task)
    out({"type": "item.completed", "item": {"id": "item_1", "type": "file_change", "status": "completed", "changes": [{"path": os.path.abspath(name), "kind": "add"}]}})
    reply = "写好了 %s，共 %d 字。" % (name, len(task))
out({"type": "item.completed", "item": {"id": "item_2", "type": "agent_message", "text": reply}})
out({"type": "turn.completed", "usage": {"input_tokens": len(task), "cached_input_tokens": 0, "output_tokens": len(reply)}})
