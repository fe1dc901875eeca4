#!/usr/bin/env bash
# Host script, not part of the project: a private MariaDB (Debian's mariadb-server) on 127.0.0.1
# standing in for the MySQL the library reads its JDBC configuration from.
#   stubs/mariadb.sh start|stop
# Settings (environment): MARIADB_PORT (3306), MARIADB_RUN_DIR (<repo>/run/mariadb), database and
# user BDP_DB / BDP_DB_USER / BDP_DB_PW (bdp / bdp / bdp). The data folder is made on the first start;
# SQL files given in BDP_DB_SCHEMA (space separated) are loaded into the database then.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
PORT="${MARIADB_PORT:-3306}"
DIR="${MARIADB_RUN_DIR:-$ROOT/run/mariadb}"
DB="${BDP_DB:-bdp}"; USR="${BDP_DB_USER:-bdp}"; PW="${BDP_DB_PW:-bdp}"
SOCK="$DIR/mysqld.sock"

install() {
  command -v mariadbd >/dev/null && return
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
}

running() { [ -f "$DIR/mysqld.pid" ] && kill -0 "$(cat "$DIR/mysqld.pid")" 2>/dev/null; }

case "${1:-}" in
  start)
    install
    if running; then echo "mariadb already running on 127.0.0.1:$PORT"; exit 0; fi
    fresh=""
    if [ ! -d "$DIR/data/mysql" ]; then
      mkdir -p "$DIR/data"
      mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$DIR/data" --auth-root-authentication-method=socket >/dev/null
      fresh=1
    fi
    mariadbd --no-defaults --user="$(id -un)" --datadir="$DIR/data" --socket="$SOCK" --port="$PORT" \
      --bind-address=127.0.0.1 --pid-file="$DIR/mysqld.pid" --log-error="$DIR/mysqld.log" >/dev/null 2>&1 &
    for _ in $(seq 1 100); do
      mariadb --no-defaults -S "$SOCK" -uroot -e "select 1" >/dev/null 2>&1 && break
      sleep 0.2
    done
    if [ -n "$fresh" ]; then
      mariadb --no-defaults -S "$SOCK" -uroot <<EOF
CREATE DATABASE IF NOT EXISTS \`$DB\` DEFAULT CHARACTER SET utf8;
CREATE USER IF NOT EXISTS '$USR'@'127.0.0.1' IDENTIFIED BY '$PW';
CREATE USER IF NOT EXISTS '$USR'@'localhost' IDENTIFIED BY '$PW';
GRANT ALL ON \`$DB\`.* TO '$USR'@'127.0.0.1';
GRANT ALL ON \`$DB\`.* TO '$USR'@'localhost';
EOF
      for f in ${BDP_DB_SCHEMA:-}; do mariadb --no-defaults -S "$SOCK" -uroot "$DB" <"$f"; done
    fi
    mariadb --no-defaults -h 127.0.0.1 -P "$PORT" -u"$USR" -p"$PW" "$DB" -e "select 1" >/dev/null
    echo "mariadb on 127.0.0.1:$PORT (database $DB)" ;;
  stop)
    if running; then
      pid="$(cat "$DIR/mysqld.pid")"; kill "$pid"
      for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    fi
    echo "mariadb stopped" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
