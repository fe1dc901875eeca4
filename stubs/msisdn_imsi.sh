#!/usr/bin/env bash
# Launcher, not part of the product: the MSISDN/IMSI pipeline once against the hosts of stubs/hosts.sh
# (start them first; build first), from the repository root.
#   stubs/msisdn_imsi.sh rows FILE                  record lines of MLTE_S10S11LOG_F2 into their day's
#                                                   identity table, flushed; packs the job jar (stubs/XdrRows.java)
#   stubs/msisdn_imsi.sh run PLUSDAY                java … com.obnera.bdp.backend.MsisdnImsiUpdater PLUSDAY
# Default file system of both: viewfs://bdp/ of run/hdfs/core-site.xml (written by hosts.sh, on the classpath
# after 002_bdp/conf): /hbase = hbase.rootdir of hosts.sh (run/hbase/data); /user, /solr, /tmp = run/hdfs/….
# The library jar deployed next to the config folder (002_bdp/bdp-common.jar) is 001_com's jar.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN=$ROOT/run
cp 001_com/target/bdp-common.jar 002_bdp/bdp-common.jar
CP="002_bdp/conf:$RUN/hdfs:002_bdp/target/classes:$(cat "$RUN/classpath.txt")"
JAVA=(java -Xmx1g -javaagent:stubs/javaagent/target/javaagent.jar --add-opens java.base/java.nio=ALL-UNNAMED
  --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED
  -Djava.net.preferIPv4Stack=true -Dlog4j.configuration=file:"$ROOT/002_bdp/conf/log4j.properties" -cp "$CP")
case "${1:-}" in
  rows) "${JAVA[@]}" stubs/XdrRows.java MLTE_S10S11LOG_F2 "$2" pack ;;
  run) "${JAVA[@]}" com.obnera.bdp.backend.MsisdnImsiUpdater "${2:--1}" ;;
  *) echo "usage: $0 rows FILE | run PLUSDAY" >&2; exit 2 ;;
esac
