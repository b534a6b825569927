#!/usr/bin/env bash
# Starts (start) or stops (stop) InfluxDB 1.x on 127.0.0.1:8086, with its config and data under target/influxdb.
set -e
cd "$(dirname "$0")/.."
. scripts/common.sh
dir="$PWD/target/influxdb"
case "$1" in
start)
  command -v influxd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq influxdb >/dev/null; }
  mkdir -p "$dir"
  cat > "$dir/influxdb.conf" <<CONF
reporting-disabled = true
bind-address = "127.0.0.1:8088"
[meta]
  dir = "$dir/meta"
[data]
  dir = "$dir/data"
  wal-dir = "$dir/wal"
[http]
  bind-address = "127.0.0.1:8086"
  log-enabled = false
CONF
  curl -s -o /dev/null http://127.0.0.1:8086/ping && exit 0
  nohup influxd -config "$dir/influxdb.conf" > "$dir/influxd.log" 2>&1 &
  echo $! > "$dir/pid"
  for i in $(seq 1 60); do curl -s -o /dev/null http://127.0.0.1:8086/ping && exit 0; sleep 0.5; done
  echo "InfluxDB did not start, see $dir/influxd.log" >&2; exit 1 ;;
stop)
  stop_server "$dir" ;;
esac
