#!/usr/bin/env python3
# Plain stand-in for a WelvoTor device, not its firmware: speaks the wire protocol of ../shared/DESIGN.md.
import os, socket, sys, threading

args = sys.argv[2:]
usb = args.pop(0) if args and '=' not in args[0] else None
params = dict(ID='1', FW='1.0.0', Region='EU', Language='en', MAC='02:00:00:00:00:01', User='admin', Password='1234')
params.update(a.split('=', 1) for a in args)
files, running, lock = {}, {}, threading.Lock()

def answer(t, name, ps, data, frame):
    unknown = [p[0] for p in ps if p[0] not in params and (t != 1 or p[2] != '1')]
    if t in (0, 1, 2) and unknown:
        return 3, 'Unknown parameter ' + unknown[0], {}
    if t in (0, 2):
        return 0, '', {k: params[k] for k in [p[0] for p in ps] or params}
    if t == 1:
        params.update((k, v) for k, v, flexible in ps)
    if t == 3:
        return 0, '', {k: v for k, v, flexible in ps}
    if t == 4:
        with lock:
            other = running.get('name')
            running.setdefault('name', name)
            stop = running.setdefault('stop', threading.Event())
        if other:
            return 2, 'Sequence %s is running' % other, {}
        for i in range(int(params.get('Steps', 3))):
            if stop.wait(0.1):
                break
            frame(1, '', [(1, '', {'Step': i + 1})])
        running.clear()
        return (5, 'Sequence %s was stopped' % name, {}) if stop.is_set() else (0, '', {})
    if t == 5:
        with lock:
            if not running:
                return 3, 'No sequence is running', {}
            running['stop'].set()
    if t in (6, 11):
        files[name] = data
        return 0, '', {'Size': len(data)}
    if t in (7, 10):
        return (0, '', {'Size': len(files[name])}) if name in files else (3, 'No file ' + name, {})
    if t in (8, 9):
        return 3, 'No transfer in progress', {}
    return 0, '', {}

def serve(conn):
    f = conn.makefile('rwb')

    def send(*fields):
        f.write(('\t'.join(map(str, fields)) + '\n').encode())

    def frame(status, message, steps, data=b''):
        send(status, len(steps), len(data), message)
        for s, m, ps in steps:
            send(s, len(ps), m)
            for kv in ps.items():
                send(*kv)
        f.write(data)
        f.flush()

    def row():
        return f.readline().decode().rstrip('\n').split('\t')

    with conn, f:
        send(params['ID'], params['FW'], params['Region'], params['Language'], params['MAC'])
        f.flush()
        head = row()
        if len(head) < 4:
            return
        steps = []
        for _ in range(int(head[2])):
            t, name, n = row()
            steps.append((int(t), name, [row() for _ in range(int(n))]))
        data = f.read(int(head[3]))
        if head[:2] != [params['User'], params['Password']]:
            return frame(3, 'Invalid user or password', [])
        out = [answer(t, name, ps, data, frame) for t, name, ps in steps]
        body = b''.join(files.get(name, b'') for t, name, ps in steps if t in (7, 10))
        failed = [s for s in out if s[0]] + [(0, '', {})]
        frame(failed[0][0], failed[0][1], out, body)

def listen(server):
    while True:
        threading.Thread(target=serve, args=(server.accept()[0],), daemon=True).start()

tcp = socket.create_server(('127.0.0.1', int(sys.argv[1])))
if usb:
    if os.path.exists(usb):
        os.unlink(usb)
    threading.Thread(target=listen, args=(socket.create_server(usb, family=socket.AF_UNIX),), daemon=True).start()
print('ready', tcp.getsockname()[1], flush=True)
listen(tcp)
