#!/usr/bin/env bash
# Builds, then starts the server on the home given (default: the shipped home/) and reads admin commands from standard input.
# Beside it run the stand-ins of the grid controller's QOS alert service (127.0.0.1:9191, writing to
# <home>/logs/qos-alerts.log), the IP-location service (127.0.0.1:9292) and the SQM server
# (127.0.0.3:7171, writing to <home>/logs/sqm-messages.log), the inter-DC gateway (127.0.0.4) and the
# backup server (127.0.0.5, its files under <home>/data/backupserver).
home="$(realpath -m "${1:-$(dirname "$0")/../home}")"
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath >&2 || exit 1
cp="target/classes:$(cat target/classpath)"
mkdir -p "$home/logs"
java -cp "$cp" com.adventnet.wms.gridcontroller.QOSAlertReceiver 9191 "$home/logs/qos-alerts.log" &
receiver=$!
java -cp "$cp" com.adventnet.wms.iplocation.IPLocationService 9292 stubs/iplocation-ranges.csv &
iplocation=$!
java -cp "$cp" com.adventnet.wms.sqmserver.SQMServer 127.0.0.3 7171 "$home/logs/sqm-messages.log" < /dev/null &
sqm=$!
java -cp "$cp" com.adventnet.wms.idbgateway.IDBGateway 127.0.0.4 7171 "$home/conf/idb.properties" &
idb=$!
java -cp "$cp" com.adventnet.wms.backupserver.BackupServer 127.0.0.5 7171 "$home/data/backupserver" &
backup=$!
trap 'kill $receiver $iplocation $sqm $idb $backup 2>/dev/null' EXIT
java -Dserver.home="$home" -cp "$cp" com.adventnet.wms.servercommon.WMSServer
