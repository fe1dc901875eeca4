# Hand client, not part of the product: sends one frame to the query service's socket (127.0.0.1:9100):
# int command, int body length, int command^length (big-endian), then the JSON body.
#   python3 stubs/frame.py 301|305|... BODY    prints the first reply (command, body)
#   python3 stubs/frame.py 102 BODY            MSG_QUERY: prints each reply's command, data and errormsg,
#                                              sends MSG_GETDATA (106) after each 107, stops at 201
import json, socket, struct, sys
def send(c, b):
    b = b.encode(); s.sendall(struct.pack(">iii", c, len(b), c ^ len(b)) + b)
c, body = int(sys.argv[1]), sys.argv[2]
s = socket.create_connection(("127.0.0.1", 9100)); s.settimeout(120); f = s.makefile("rb")
send(c, body)
while True:
    cmd, n, _ = struct.unpack(">iii", f.read(12)); r = f.read(n).decode()
    if c != 102:
        print(cmd, r); break
    r = json.loads(r); print(cmd, r.get("data", ""), r.get("errormsg", ""))
    if cmd == 201: break
    if cmd == 107:
        q = json.loads(body); send(106, json.dumps({k: q[k] for k in ("moduleid", "queryid", "tasktype", "datanum")}))
