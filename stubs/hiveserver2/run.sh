#!/usr/bin/env bash
# Stand-in for Impala: starts or stops HiveServer2 2.3.9 (stubs.hiveserver2.ImpalaStandIn) in its own
# JVM on 127.0.0.1:21050 with NOSASL auth, metastore and warehouse under $HS2_RUN (default
# stubs/hiveserver2/target/run), and creates the databases in $HS2_DATABASES (default xdr, the
# database of the test config). Usage: run.sh start|stop
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="${HS2_RUN:-$here/target/run}"
port="${HS2_PORT:-21050}"
databases="${HS2_DATABASES:-xdr}"
pidfile="$run/hs2.pid"
cpfile="$here/target/classpath.txt"

case "${1:-}" in
start)
  if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
    echo "hiveserver2 stand-in already running (pid $(cat "$pidfile"))"; exit 0
  fi
  mkdir -p "$run"
  src="$here/src/main/java/stubs/hiveserver2/ImpalaStandIn.java"
  if [ ! -f "$cpfile" ] || [ "$src" -nt "$here/target/classes/stubs/hiveserver2/ImpalaStandIn.class" ]; then
    (cd "$here" && mvn -B -q ${MVN_OFFLINE:-} compile dependency:build-classpath -Dmdep.outputFile="$cpfile")
  fi
  # JDK 17: Hive, Kryo and Hadoop reflect into these packages.
  opens="--add-opens java.sql/java.sql=ALL-UNNAMED"
  for p in java.lang java.lang.reflect java.lang.invoke java.io java.net java.nio java.util \
           java.util.concurrent java.util.concurrent.atomic java.util.regex java.text \
           sun.nio.ch sun.nio.cs sun.security.action sun.util.calendar; do
    opens="$opens --add-opens java.base/$p=ALL-UNNAMED"
  done
  nohup java -Xmx1g $opens -cp "$here/target/classes:$(cat "$cpfile")" \
    stubs.hiveserver2.ImpalaStandIn "$run" "$port" $databases >"$run/hs2.log" 2>&1 &
  echo $! >"$pidfile"
  for _ in $(seq 1 180); do
    if (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && grep -q "stand-in ready" "$run/hs2.log"; then
      echo "hiveserver2 stand-in listening on 127.0.0.1:$port (pid $(cat "$pidfile"), log $run/hs2.log)"; exit 0
    fi
    if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
      echo "hiveserver2 stand-in exited; see $run/hs2.log" >&2; tail -30 "$run/hs2.log" >&2; exit 1
    fi
    sleep 1
  done
  echo "hiveserver2 stand-in did not open port $port in 180 s; see $run/hs2.log" >&2; exit 1
  ;;
stop)
  if [ -f "$pidfile" ]; then
    pid="$(cat "$pidfile")"
    if kill "$pid" 2>/dev/null; then
      for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
      kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$pidfile"
    echo "hiveserver2 stand-in stopped"
  fi
  ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
