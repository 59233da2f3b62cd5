#!/bin/sh
# Printer stand-in: starts CUPS and makes one raw queue per name given, whose device is a file
# (backend stubs/cups/arquivo): each job's bytes are appended to <dir>/<queue>.prn.
# Usage (as root): sh stubs/cups/impressoras.sh <dir> <queue>...
set -e
dir="$1"
shift
install -m 0700 "$(dirname "$0")/arquivo" /usr/lib/cups/backend/arquivo
mkdir -p "$dir"
pgrep -x cupsd >/dev/null || cupsd
for i in 1 2 3 4 5 6 7 8 9 10; do lpstat -r >/dev/null 2>&1 && break; sleep 1; done
for fila in "$@"; do
	lpadmin -p "$fila" -E -v "arquivo:$dir/$fila.prn" -m raw 2>/dev/null
done
lpstat -v
