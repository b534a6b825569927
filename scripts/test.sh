#!/usr/bin/env bash
# Installs and starts the servers the tests need on 127.0.0.1, builds, runs every test, stops the servers.
cd "$(dirname "$0")/.."
scripts/influxdb.sh start || exit 1
scripts/redis.sh start || exit 1
scripts/cassandra.sh start || exit 1
mvn -B -Dstyle.color=never test; rc=$?
scripts/influxdb.sh stop
scripts/redis.sh stop
scripts/cassandra.sh stop
exit $rc
