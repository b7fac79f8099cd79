#!/usr/bin/env bash
# Stand-in for the Windows VNC viewer that -vncviewer runs as `cmd /password "pw" host:port`:
# connects to host:port and prints the first line the server sends (a VNC server's version line).
# picolan does not show a viewer's output, so the line is also appended to $VNCVIEWER_LOG
# (default /tmp/vncviewer-stub.log).
addr="${@: -1}"
exec 3<>"/dev/tcp/${addr%:*}/${addr##*:}" || exit 1
IFS= read -r -t 10 line <&3
echo "$addr: $line" | tee -a "${VNCVIEWER_LOG:-/tmp/vncviewer-stub.log}"
