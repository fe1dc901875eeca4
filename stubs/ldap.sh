#!/usr/bin/env bash
# Host script, not part of the project: a private OpenLDAP (Debian's slapd) on 127.0.0.1 for
# LdapUserAdmin, with base dc=example,dc=com, ou=People (posixAccount) and ou=Group (posixGroup).
#   stubs/ldap.sh start|stop
# Settings (environment): LDAP_PORT (3890), LDAP_ADMIN_PW (secret; admin DN cn=Manager,dc=example,dc=com),
# LDAP_RUN_DIR (<repo>/run/ldap: config, database, pid). The database is made on the first start.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
PORT="${LDAP_PORT:-3890}"
PW="${LDAP_ADMIN_PW:-secret}"
DIR="${LDAP_RUN_DIR:-$ROOT/run/ldap}"
BASE="dc=example,dc=com"
URL="ldap://127.0.0.1:$PORT/"

install() {
  command -v slapd >/dev/null && command -v ldapsearch >/dev/null && return
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq slapd ldap-utils >/dev/null
}

init() {
  mkdir -p "$DIR/conf" "$DIR/data"
  cat >"$DIR/conf/slapd.conf" <<EOF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/nis.schema
include /etc/ldap/schema/inetorgperson.schema
pidfile $DIR/slapd.pid
modulepath /usr/lib/ldap
moduleload back_mdb
database mdb
maxsize 104857600
suffix "$BASE"
rootdn "cn=Manager,$BASE"
rootpw $(slappasswd -s "$PW")
directory $DIR/data
index objectClass eq
index uid,cn,memberUid eq
EOF
  slapadd -f "$DIR/conf/slapd.conf" <<EOF
dn: $BASE
objectClass: dcObject
objectClass: organization
dc: example
o: example

dn: ou=People,$BASE
objectClass: organizationalUnit
ou: People

dn: ou=Group,$BASE
objectClass: organizationalUnit
ou: Group
EOF
}

running() { [ -f "$DIR/slapd.pid" ] && kill -0 "$(cat "$DIR/slapd.pid")" 2>/dev/null; }

case "${1:-}" in
  start)
    install
    if running; then echo "slapd already running on $URL"; exit 0; fi
    [ -f "$DIR/conf/slapd.conf" ] || init
    slapd -f "$DIR/conf/slapd.conf" -h "$URL"
    for _ in $(seq 1 50); do
      if ldapsearch -x -H "$URL" -D "cn=Manager,$BASE" -w "$PW" -b "$BASE" -s base >/dev/null 2>&1; then
        echo "slapd on $URL (base $BASE)"; exit 0
      fi
      sleep 0.2
    done
    echo "slapd did not answer on $URL" >&2; exit 1 ;;
  stop)
    if running; then
      pid="$(cat "$DIR/slapd.pid")"; kill "$pid"
      for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    fi
    rm -f "$DIR/slapd.pid"; echo "slapd stopped" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
