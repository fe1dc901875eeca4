#!/usr/bin/env bash
# Stand-in host, not part of the project: starts or stops a real Solr 4.10.4 SolrCloud for this
# project's runs (SolrCloudHost: two JettySolrRunners on 127.0.0.1, context /solr, ZooKeeper
# chroot /solr on an existing ZooKeeper, config set "conf" from ./conf).
#   stubs/solr/run.sh start|stop
# Environment: ZK_HOST (default 127.0.0.1:2181), SOLR_PORTS (default "8983 8984"),
# SOLR_DATA (default stubs/solr/target/data). Log: stubs/solr/target/solr.log.
set -euo pipefail
cd "$(dirname "$0")"
ZK_HOST=${ZK_HOST:-127.0.0.1:2181}
SOLR_PORTS=${SOLR_PORTS:-8983 8984}
SOLR_DATA=${SOLR_DATA:-target/data}
PID=target/solr.pid

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

case "${1:-}" in
start)
  if [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; then echo "solr already running (pid $(cat $PID))"; exit 0; fi
  mvn -B -q compile
  mkdir -p "$SOLR_DATA"
  nohup java -cp "target/classes:$(cat target/classpath.txt):target/restlet/WEB-INF/lib/*" \
    com.obnera.bdp.stubs.solr.SolrCloudHost "$ZK_HOST" "$SOLR_DATA" $SOLR_PORTS > target/solr.log 2>&1 &
  echo $! > $PID
  for p in $SOLR_PORTS; do
    for i in $(seq 120); do
      up "$p" && break
      if ! kill -0 "$(cat $PID)" 2>/dev/null; then tail -20 target/solr.log; rm -f $PID; exit 1; fi
      sleep 1
    done
    up "$p" || { echo "solr port $p not up, see $(pwd)/target/solr.log"; exit 1; }
  done
  echo "solr started (pid $(cat $PID)): ports $SOLR_PORTS, zkHost $ZK_HOST/solr"
  ;;
stop)
  [ -f $PID ] || { echo "solr not running"; exit 0; }
  p=$(cat $PID)
  kill "$p" 2>/dev/null || true
  for i in $(seq 30); do kill -0 "$p" 2>/dev/null || break; sleep 1; done
  kill -0 "$p" 2>/dev/null && kill -9 "$p"
  rm -f $PID
  echo "solr stopped"
  ;;
*)
  echo "usage: $0 start|stop"; exit 2 ;;
esac
