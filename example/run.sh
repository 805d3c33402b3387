#!/usr/bin/env bash
# The example: starts this machine's PostgreSQL when it is down, loads the two example databases and
# feeds example/demo.txt to the host shell.
set -euo pipefail
cd "$(dirname "$0")/.."
pg_lsclusters -h | grep -q online || pg_ctlcluster 15 main start
su postgres -c "psql -q -v ON_ERROR_STOP=1" < example/databases.sql
mvn -q compile exec:java -Dexec.args=example/demo.txt
