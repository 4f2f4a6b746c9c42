#!/bin/bash
# Installs what is missing of PostgreSQL and RabbitMQ, starts both, creates the role and the
# database that the settings name and loads the schema. Safe to run twice.
set -e
cd "$(dirname "$0")/src/main/resources"
setting() { sed -n "s/^$1=//p" vmscheduler.properties; }
user=$(setting db.user)
password=$(setting db.password)
db=$(setting db.url | sed 's|.*/||')
dpkg -s postgresql rabbitmq-server >/dev/null 2>&1 || { apt-get update && apt-get install -y postgresql rabbitmq-server; }
service postgresql start
sql() { su postgres -c "psql -tAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = '$user'")" = 1 ] || sql "CREATE ROLE $user LOGIN PASSWORD '$password'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] || sql "CREATE DATABASE $db OWNER $user"
PGPASSWORD=$password PGOPTIONS="-c client_min_messages=warning" psql -h localhost -U "$user" -d "$db" -v ON_ERROR_STOP=1 -q -f schema.sql
rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached
# await_startup fails at once while the node is not yet known, so it is tried again
timeout 120 sh -c 'until rabbitmqctl -q await_startup >/dev/null 2>&1; do sleep 1; done'
