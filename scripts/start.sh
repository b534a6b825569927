#!/usr/bin/env bash
# Builds, then starts the server on the home given (default: the shipped home/) and reads admin commands from standard input.
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath >&2 || exit 1
exec java -Dserver.home="${1:-home}" -cp "target/classes:$(cat target/classpath)" com.adventnet.wms.servercommon.WMSServer
