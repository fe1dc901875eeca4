#!/usr/bin/env bash
# Launcher, not part of the product: starts / stops on 127.0.0.1 the hosts the query service needs,
# each from its own release (stand-ins only for Impala and the Spark side), with its data under run/ of the repository:
#   ZooKeeper 3.4.6   ZooKeeperServerMain, 127.0.0.1:2181                (jar of the project's classpath)
#   HBase 0.98        HMaster (127.0.0.1:60000) + HRegionServer (127.0.0.1:60020), rootdir file://run/hbase,
#                     info ports off, ZooKeeper = the one above. Two JVMs with hbase.cluster.distributed=true:
#                     the single-JVM "HMaster start" of standalone mode always starts its own ZooKeeper on
#                     all interfaces.
#   Redis             Debian's redis-server, 127.0.0.1:6379
#   MariaDB           stubs/mariadb.sh: Debian's mariadb-server, 127.0.0.1:3307 (Debian's own service may
#                     hold 3306), database bdp from 002_bdp/conf/sql/schema.sql, user bdp/bdp (db_1/db_2.properties)
#   OpenLDAP          stubs/ldap.sh: Debian's slapd, ldap://127.0.0.1:3890/ (LdapUserAdmin)
#   Solr 4.10.4       stubs/solr/run.sh: SolrCloud on 127.0.0.1:8983/8984, ZooKeeper chroot /solr
#   Impala            stubs/hiveserver2/run.sh: HiveServer2 2.3.9 standing in for Impala, 127.0.0.1:21050
#   Spark side        stubs/spark/SparkSide.java (stand-in): connects to the service's spark.connection.port
#                     127.0.0.1:9102 (again while the service is not up) and runs the SQL on HiveServer2
# The JVMs run on the classpath Maven resolves for 002_bdp (written to run/classpath.txt), with
# stubs/javaagent (java.version = 1.8.0_x for HBase 0.98 on JDK 17) and the add-opens of the Surefire argLine.
# Usage: stubs/hosts.sh start|stop     (build first: mvn -B verify, or mvn -B package -DskipTests)
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN=$ROOT/run
mkdir -p "$RUN/logs" "$RUN/pids"

ZK_PORT=2181
REDIS_PORT=6379
MARIADB_PORT=3307
SPARK_PORT=9102
AGENT=$ROOT/stubs/javaagent/target/javaagent.jar
JAVA_OPTS=(-javaagent:"$AGENT" --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED -Djava.net.preferIPv4Stack=true
  -Dlog4j.configuration=file:"$ROOT/002_bdp/conf/log4j.properties")

# Third-party jars plus 001_com/target/classes (compile puts the reactor module's classes on it).
classpath() {
  if [ ! -s "$RUN/classpath.txt" ] || [ -n "$(find pom.xml 001_com/pom.xml 002_bdp/pom.xml -newer "$RUN/classpath.txt")" ]; then
    mvn -B -q compile dependency:build-classpath -pl 002_bdp -am -Dmdep.outputFile="$RUN/classpath.txt" >/dev/null
  fi
  [ -f "$AGENT" ] || mvn -B -q package -pl stubs/javaagent >/dev/null
  cat "$RUN/classpath.txt"
}

wait_port() { # port seconds name
  for _ in $(seq 1 "$2"); do
    ss -ltn "sport = :$1" | grep -q LISTEN && return 0
    sleep 1
  done
  echo "$3 did not listen on 127.0.0.1:$1 (see run/logs)" >&2
  return 1
}

running() { [ -f "$RUN/pids/$1.pid" ] && kill -0 "$(cat "$RUN/pids/$1.pid")" 2>/dev/null; }

launch() { # name command...
  local name=$1; shift
  if running "$name"; then echo "$name already running"; return 0; fi
  nohup "$@" >"$RUN/logs/$name.log" 2>&1 &
  echo $! >"$RUN/pids/$name.pid"
}

start_zookeeper() {
  mkdir -p "$RUN/zookeeper/data"
  cat >"$RUN/zookeeper/zoo.cfg" <<EOF
tickTime=2000
dataDir=$RUN/zookeeper/data
clientPort=$ZK_PORT
clientPortAddress=127.0.0.1
EOF
  launch zookeeper java -Xmx256m "${JAVA_OPTS[@]}" -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain "$RUN/zookeeper/zoo.cfg"
  wait_port $ZK_PORT 30 ZooKeeper
}

start_hbase() {
  mkdir -p "$RUN/hbase/conf" "$RUN/hbase/data" "$RUN/hbase/tmp"
  cat >"$RUN/hbase/conf/hbase-site.xml" <<EOF
<?xml version="1.0"?>
<configuration>
  <property><name>hbase.cluster.distributed</name><value>true</value></property>
  <property><name>hbase.rootdir</name><value>file://$RUN/hbase/data</value></property>
  <property><name>hbase.tmp.dir</name><value>$RUN/hbase/tmp</value></property>
  <property><name>hbase.zookeeper.quorum</name><value>127.0.0.1</value></property>
  <property><name>hbase.zookeeper.property.clientPort</name><value>$ZK_PORT</value></property>
  <property><name>hbase.master.ipc.address</name><value>127.0.0.1</value></property>
  <property><name>hbase.regionserver.ipc.address</name><value>127.0.0.1</value></property>
  <property><name>hbase.master.port</name><value>60000</value></property>
  <property><name>hbase.regionserver.port</name><value>60020</value></property>
  <property><name>hbase.master.info.port</name><value>-1</value></property>
  <property><name>hbase.regionserver.info.port</name><value>-1</value></property>
</configuration>
EOF
  local hcp="$RUN/hbase/conf:$CP"
  launch hbase-master java -Xmx512m "${JAVA_OPTS[@]}" -cp "$hcp" org.apache.hadoop.hbase.master.HMaster start
  launch hbase-regionserver java -Xmx512m "${JAVA_OPTS[@]}" -cp "$hcp" org.apache.hadoop.hbase.regionserver.HRegionServer start
  wait_port 60000 60 "HBase master"
  wait_port 60020 60 "HBase region server"
}

start_redis() {
  mkdir -p "$RUN/redis"
  launch redis redis-server --bind 127.0.0.1 --port $REDIS_PORT --dir "$RUN/redis" --save "" --appendonly no --daemonize no
  wait_port $REDIS_PORT 20 Redis
}

# Default file system of the programs run against these hosts (stubs/start.sh, stubs/msisdn_imsi.sh):
# viewfs://bdp/ with /hbase = hbase.rootdir and /user, /solr, /tmp under run/hdfs, not the machine's root.
# /user/hive/warehouse is the HiveServer2 stand-in's warehouse: a symbolic link in run/hdfs/user, since viewfs
# takes no mount link nested under the /user link.
write_core_site() {
  mkdir -p "$RUN/hdfs/user/hive" "$RUN/hdfs/solr" "$RUN/hdfs/tmp"
  ln -sfn "$ROOT/stubs/hiveserver2/target/run/warehouse" "$RUN/hdfs/user/hive/warehouse"
  cat >"$RUN/hdfs/core-site.xml" <<XML
<?xml version="1.0"?>
<configuration>
  <property><name>fs.defaultFS</name><value>viewfs://bdp/</value></property>
  <property><name>fs.viewfs.mounttable.bdp.link./hbase</name><value>file://$RUN/hbase/data</value></property>
  <property><name>fs.viewfs.mounttable.bdp.link./user</name><value>file://$RUN/hdfs/user</value></property>
  <property><name>fs.viewfs.mounttable.bdp.link./solr</name><value>file://$RUN/hdfs/solr</value></property>
  <property><name>fs.viewfs.mounttable.bdp.link./tmp</name><value>file://$RUN/hdfs/tmp</value></property>
</configuration>
XML
}

start_spark_side() {
  launch spark-side java -Xmx256m -Dlog4j.configuration=file:"$ROOT/002_bdp/conf/log4j.properties" -cp "$CP" \
    stubs/spark/SparkSide.java $SPARK_PORT
}

stop_one() { # name
  local f=$RUN/pids/$1.pid
  [ -f "$f" ] || return 0
  local pid; pid=$(cat "$f")
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "stopped $1"
  fi
  rm -f "$f"
}

case "${1:-}" in
  start)
    CP=$(classpath)
    write_core_site
    start_zookeeper
    start_hbase
    start_redis
    MARIADB_PORT=$MARIADB_PORT stubs/mariadb.sh start
    stubs/ldap.sh start
    ZK_HOST=127.0.0.1:$ZK_PORT stubs/solr/run.sh start
    stubs/hiveserver2/run.sh start
    start_spark_side
    echo "hosts up: ZooKeeper 127.0.0.1:$ZK_PORT, HBase 127.0.0.1:60000/60020, Redis 127.0.0.1:$REDIS_PORT, MariaDB 127.0.0.1:$MARIADB_PORT, LDAP 127.0.0.1:3890, Solr 127.0.0.1:8983/8984, HiveServer2 127.0.0.1:21050, Spark side -> 127.0.0.1:$SPARK_PORT"
    ;;
  stop)
    stop_one spark-side
    stubs/hiveserver2/run.sh stop
    stubs/solr/run.sh stop
    stubs/ldap.sh stop
    stubs/mariadb.sh stop
    for name in redis hbase-regionserver hbase-master zookeeper; do stop_one "$name"; done
    ;;
  *)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
