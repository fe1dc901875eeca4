#!/usr/bin/env bash
# Host script, not part of the project: a private MariaDB (Debian's mariadb-server) on 127.0.0.1
# standing in for the MySQL the library reads its JDBC configuration from.
#   stubs/mariadb.sh start|stop
# The same database as stubs/hosts.sh starts (port 3307, database/user/password bdp, schema
# 002_bdp/conf/sql/schema.sql), alone, for the library tests; a server already answering there is kept.
# Settings (environment): MARIADB_PORT (3307), MARIADB_RUN_DIR (<repo>/run/mariadb).
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
PORT="${MARIADB_PORT:-3307}"
DIR="${MARIADB_RUN_DIR:-$ROOT/run/mariadb}"
SOCK="$DIR/mysqld.sock"

install() {
  command -v mariadbd >/dev/null && return
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
}

running() { [ -f "$DIR/mysqld.pid" ] && kill -0 "$(cat "$DIR/mysqld.pid")" 2>/dev/null; }
answers() { mariadb --no-defaults -h 127.0.0.1 -P "$PORT" -ubdp -pbdp bdp -e "select 1" >/dev/null 2>&1; }

case "${1:-}" in
  start)
    install
    if running || answers; then echo "mariadb already running on 127.0.0.1:$PORT"; exit 0; fi
    if [ ! -d "$DIR/data/mysql" ]; then
      mkdir -p "$DIR/data"
      mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$DIR/data" --skip-test-db >/dev/null
    fi
    mariadbd --no-defaults --user="$(id -un)" --datadir="$DIR/data" --socket="$SOCK" --port="$PORT" \
      --bind-address=127.0.0.1 --character-set-server=utf8 --pid-file="$DIR/mysqld.pid" \
      --log-error="$DIR/mysqld.log" >/dev/null 2>&1 &
    for _ in $(seq 1 100); do
      mariadb --no-defaults -S "$SOCK" -uroot -e "select 1" >/dev/null 2>&1 && break
      sleep 0.2
    done
    mariadb --no-defaults -S "$SOCK" -uroot <"$ROOT/002_bdp/conf/sql/schema.sql"
    mariadb --no-defaults -S "$SOCK" -uroot -e "
      CREATE USER IF NOT EXISTS 'bdp'@'127.0.0.1' IDENTIFIED BY 'bdp';
      CREATE USER IF NOT EXISTS 'bdp'@'localhost' IDENTIFIED BY 'bdp';
      GRANT ALL ON bdp.* TO 'bdp'@'127.0.0.1';
      GRANT ALL ON bdp.* TO 'bdp'@'localhost';"
    answers
    echo "mariadb on 127.0.0.1:$PORT (database bdp)" ;;
  stop)
    if running; then
      pid="$(cat "$DIR/mysqld.pid")"; kill "$pid"
      for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    fi
    echo "mariadb stopped" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
