#!/usr/bin/env bash
# Builds, then starts the server on the home given (default: the shipped home/) and reads admin commands from standard input.
# The grid controller's QOS alert stand-in runs beside it on 127.0.0.1:9191, writing to <home>/logs/qos-alerts.log.
home="$(realpath -m "${1:-$(dirname "$0")/../home}")"
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath >&2 || exit 1
cp="target/classes:$(cat target/classpath)"
java -cp "$cp" com.adventnet.wms.gridcontroller.QOSAlertReceiver 9191 "$home/logs/qos-alerts.log" &
receiver=$!
trap 'kill $receiver 2>/dev/null' EXIT
java -Dserver.home="$home" -cp "$cp" com.adventnet.wms.servercommon.WMSServer
