#!/usr/bin/env bash
# Launcher, not part of the product: starts the hosts (stubs/hosts.sh) and then the query service
#   java -cp 002_bdp/conf:002_bdp/target/classes:<jars> com.obnera.bdp.query.service.DataService
# from the repository root (ctl.directory and query.cache.localdir of 002_bdp/conf are relative to it),
# in the background; log run/logs/service.log. The service listens on 127.0.0.1:9100 (socket) and
# http://127.0.0.1:9101/smsQuery (SOAP). Stop everything with stubs/stop.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
stubs/hosts.sh start
RUN=$(pwd)/run
pidf=$RUN/pids/service.pid
if [ -f "$pidf" ] && kill -0 "$(cat "$pidf")" 2>/dev/null; then echo "service already running"; exit 0; fi
nohup java -Xmx1g -javaagent:stubs/javaagent/target/javaagent.jar \
  --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED -Djava.net.preferIPv4Stack=true \
  -cp "002_bdp/conf:run/hdfs:002_bdp/target/classes:$(cat "$RUN/classpath.txt")" \
  com.obnera.bdp.query.service.DataService >"$RUN/logs/service.log" 2>&1 &
echo $! >"$pidf"
for _ in $(seq 1 60); do
  if ss -ltn 'sport = :9100' | grep -q LISTEN && ss -ltn 'sport = :9101' | grep -q LISTEN; then
    echo "service up: socket 127.0.0.1:9100, SOAP http://127.0.0.1:9101/smsQuery?wsdl"; exit 0
  fi
  kill -0 "$(cat "$pidf")" 2>/dev/null || break
  sleep 1
done
echo "service did not start, see run/logs/service.log" >&2
exit 1
