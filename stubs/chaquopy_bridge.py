# Stand-in for Chaquopy's embedded interpreter (see stubs/com/chaquo/python): one Debian python3
# process that runs the app's Python modules for the JVM. Requests come as JSON lines on stdin and
# answers leave as JSON lines on the original stdout; each call runs in a thread of its own, so a
# call such as cancel_download reaches a download that is still running.
import importlib
import itertools
import json
import os
import sys
import threading

sys.path.insert(0, sys.argv[1])
protocol = sys.stdout
sys.stdout = sys.stderr  # print() in a module must not break the protocol
lock = threading.Lock()
pending = {}
ids = itertools.count()


def send(message):
    with lock:
        protocol.write(json.dumps(message) + "\n")
        protocol.flush()


class JavaObject:
    """A Java object handed in with PyObject.fromJava: its methods are called on the Java side."""

    def __init__(self, handle):
        self.handle = handle

    def __getattr__(self, name):
        def method(*args):
            call_id = next(ids)
            done = pending[call_id] = [threading.Event(), None]
            send({"callback": call_id, "handle": self.handle, "method": name, "args": list(args)})
            done[0].wait()
            del pending[call_id]
            if done[1]:
                raise RuntimeError(done[1])
        return method


def encode(value):
    if isinstance(value, (list, tuple)):
        return {"str": str(value), "list": [encode(item) for item in value]}
    return {"str": str(value)}


def decode(value):
    return JavaObject(value["java"]) if isinstance(value, dict) else value


def run(request):
    try:
        function = getattr(importlib.import_module(request["module"]), request["name"])
        result = function(*[decode(arg) for arg in request["args"]])
        send({"reply": request["call"], "value": encode(result)})
    except BaseException as e:
        send({"reply": request["call"], "error": "%s: %s" % (type(e).__name__, e)})


for line in sys.stdin:
    message = json.loads(line)
    if "returned" in message:
        done = pending[message["returned"]]
        done[1] = message.get("error")
        done[0].set()
    else:
        threading.Thread(target=run, args=(message,), daemon=True).start()
os._exit(0)
