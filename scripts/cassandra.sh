#!/usr/bin/env bash
# Starts (start) or stops (stop) Cassandra 5.0 (Maven Central's cassandra-all, see scripts/cassandra/pom.xml)
# on 127.0.0.1, native port 9042, with its config and data under target/cassandra.
set -e
cd "$(dirname "$0")/.."
. scripts/common.sh
dir="$PWD/target/cassandra"
case "$1" in
start)
  (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null && exit 0
  mkdir -p "$dir"
  mvn -B -q -Dstyle.color=never -f scripts/cassandra/pom.xml dependency:build-classpath -Dmdep.outputFile="$dir/classpath" >&2
  cat > "$dir/cassandra.yaml" <<CONF
cluster_name: wms-local
num_tokens: 1
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
commitlog_sync: periodic
commitlog_sync_period: 10000ms
data_file_directories: [$dir/data]
commitlog_directory: $dir/commitlog
saved_caches_directory: $dir/saved_caches
hints_directory: $dir/hints
cdc_raw_directory: $dir/cdc_raw
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters:
      - seeds: "127.0.0.1:7000"
listen_address: 127.0.0.1
rpc_address: 127.0.0.1
storage_port: 7000
native_transport_port: 9042
endpoint_snitch: SimpleSnitch
CONF
  cat > "$dir/logback.xml" <<CONF
<configuration>
  <appender name="FILE" class="ch.qos.logback.core.FileAppender">
    <file>$dir/system.log</file>
    <encoder><pattern>%-5level [%thread] %date %logger{0} %msg%n</pattern></encoder>
  </appender>
  <root level="INFO"><appender-ref ref="FILE"/></root>
</configuration>
CONF
  opens=""
  for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch java.management.rmi/com.sun.jmx.remote.internal.rmi \
           java.rmi/sun.rmi.registry java.rmi/sun.rmi.server java.sql/java.sql java.base/java.lang.module java.base/jdk.internal.loader \
           java.base/jdk.internal.reflect java.base/jdk.internal.math java.base/jdk.internal.module java.base/jdk.internal.util.jar \
           jdk.management/com.sun.management.internal; do opens="$opens --add-exports $p=ALL-UNNAMED"; done
  for p in java.base/java.lang java.base/java.io java.base/java.nio java.base/java.util java.base/java.util.concurrent \
           java.base/java.util.concurrent.atomic java.base/java.net java.base/jdk.internal.loader java.base/jdk.internal.ref \
           java.base/jdk.internal.reflect java.base/jdk.internal.math java.base/jdk.internal.module java.base/jdk.internal.util.jar \
           java.base/sun.nio.ch jdk.management/com.sun.management.internal; do opens="$opens --add-opens $p=ALL-UNNAMED"; done
  nohup java -Xms1g -Xmx1g $opens -Dcassandra.config="file://$dir/cassandra.yaml" -Dcassandra.storagedir="$dir" \
    -Dlogback.configurationFile="$dir/logback.xml" -Dcassandra-foreground=yes -Dcassandra.jmx.local.port=7199 \
    -Dcassandra.skip_wait_for_gossip_to_settle=0 -Djava.net.preferIPv4Stack=true \
    -cp "$(cat "$dir/classpath")" org.apache.cassandra.service.CassandraDaemon > "$dir/out.log" 2>&1 &
  echo $! > "$dir/pid"
  for i in $(seq 1 120); do (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null && exit 0; sleep 1; done
  echo "Cassandra did not start, see $dir/out.log and $dir/system.log" >&2; exit 1 ;;
stop)
  stop_server "$dir" ;;
esac
