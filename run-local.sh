#!/usr/bin/env bash
# Starts a Kafka broker on localhost:9092 and the stand-in registry on 8081, then the producer.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
cp=target/classes:$(cat target/cp.txt)
mkdir -p target/kafka
cat > target/kafka/server.properties <<END
process.roles=broker,controller
node.id=1
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
controller.quorum.bootstrap.servers=localhost:9093
log.dirs=target/kafka/logs
offsets.topic.replication.factor=1
END
[ -d target/kafka/logs ] || java -cp "$cp" kafka.tools.StorageTool format --standalone \
  -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c target/kafka/server.properties
java -cp "$cp" kafka.Kafka target/kafka/server.properties > target/kafka/kafka.log 2>&1 &
java -cp "$cp" registry.SchemaRegistry 8081 &
trap 'kill $(jobs -p)' EXIT
trap exit INT TERM
java -cp "$cp" iot.DataProducer http://localhost:8081 localhost:9092 &
wait $!
