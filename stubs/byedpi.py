#!/usr/bin/env python3
# Stand-in for the byedpi binary (libciadpi.so) that dpi/DpiProcess starts: native code that no
# registry serves. It moves no traffic: it listens on 127.0.0.1 at the port given with -p and
# closes each connection, until it is killed.
import socket, sys
port = int(sys.argv[sys.argv.index("-p") + 1])
s = socket.socket(); s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
s.bind(("127.0.0.1", port)); s.listen()
while True:
    s.accept()[0].close()
