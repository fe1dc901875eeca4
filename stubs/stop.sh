#!/usr/bin/env bash
# Launcher, not part of the product: stops the query service started by stubs/start.sh, then the hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
pidf=run/pids/service.pid
if [ -f "$pidf" ]; then
  pid=$(cat "$pidf")
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "stopped service"
  fi
  rm -f "$pidf"
fi
stubs/hosts.sh stop
