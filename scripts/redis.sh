#!/usr/bin/env bash
# Starts (start) or stops (stop) Redis on 127.0.0.1:6379, with its files under target/redis.
set -e
cd "$(dirname "$0")/.."
. scripts/common.sh
dir="$PWD/target/redis"
case "$1" in
start)
  command -v redis-server >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null; }
  mkdir -p "$dir"
  redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && exit 0
  redis-server --bind 127.0.0.1 --port 6379 --dir "$dir" --daemonize yes --pidfile "$dir/pid" --logfile "$dir/redis.log" --save ""
  for i in $(seq 1 40); do redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && exit 0; sleep 0.25; done
  echo "Redis did not start, see $dir/redis.log" >&2; exit 1 ;;
stop)
  stop_server "$dir" ;;
esac
