/*
 * Tests DataProducer end to end against a one-node Kafka cluster whose node acts as both broker
 * and controller. Each test runs DataProducer.main on a pool thread, passing a registry URL and
 * the cluster's bootstrap address. The first test reads all four topics from offset 0 and strips
 * the 5-byte header (byte 0, then a 4-byte schema id) before decoding each value with its
 * generated class's schema. It then checks counts, keys and links between topics.
 */
package iot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.*;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.*;
import org.apache.kafka.common.test.*;
import org.junit.jupiter.api.*;
import registry.SchemaRegistry;

class DataProducerTest {

    static KafkaClusterTestKit kafka;
    /**
     * A cached pool gives each start() call its own thread, and shutdownNow in stop() interrupts
     * producers that are still running, such as the first test's producer, whose Future is never
     * awaited.
     */
    static ExecutorService programs = Executors.newCachedThreadPool();

    @BeforeAll
    static void startKafka() throws Exception {
        kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
        kafka.format();
        kafka.startup();
        kafka.waitForReadyBrokers();
    }

    @AfterAll
    static void stop() throws Exception {
        programs.shutdownNow();
        kafka.close();
    }

    static Future<?> start(int registryPort) {
        return programs.submit(() -> {
            DataProducer.main(new String[] {"http://localhost:" + registryPort, kafka.bootstrapServers()});
            return null;
        });
    }

    @Test
    void sendsReferenceDataOnceThenCoffees() throws Exception {
        start(SchemaRegistry.start(0).getAddress().getPort());
        var schemas = Map.of("customers", Customer.SCHEMA$, "coffeeMachines", CoffeeMachine.SCHEMA$,
                "devices", Device.SCHEMA$, "coffees", Coffee.SCHEMA$);
        Map<String, List<SpecificRecordBase>> got = new HashMap<>();
        var partitions = schemas.keySet().stream().map(t -> new TopicPartition(t, 0)).toList();
        try (var consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", kafka.bootstrapServers()),
                new StringDeserializer(), new ByteArrayDeserializer())) {
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // The loop ends once 23 records (3+5+5+10) are decoded, or after 120 polls of up to
            // 500 ms each, which is about a minute.
            for (int polls = 0; got.values().stream().mapToInt(List::size).sum() < 23 && polls++ < 120; ) {
                for (var record : consumer.poll(Duration.ofMillis(500))) {
                    ByteBuffer value = ByteBuffer.wrap(record.value());
                    assertEquals(0, value.get());
                    // Registry ids start at 1, so a positive id shows the value went through
                    // registration.
                    assertTrue(value.getInt() > 0);
                    var decoded = new SpecificDatumReader<SpecificRecordBase>(schemas.get(record.topic()))
                            .read(null, DecoderFactory.get().binaryDecoder(value.array(), 5, value.remaining(), null));
                    assertEquals(record.key(), decoded.get("id"));
                    got.computeIfAbsent(record.topic(), t -> new ArrayList<>()).add(decoded);
                }
            }
        }
        // If a topic got no records, got.get returns null and this line fails with a
        // NullPointerException instead of a count mismatch.
        assertEquals(List.of(3, 5, 5, 10), List.of(got.get("customers").size(), got.get("coffeeMachines").size(),
                got.get("devices").size(), got.get("coffees").size()));
        assertEquals("Customer 2", ((Customer) got.get("customers").get(1)).getName());
        Map<Object, Object> owners = new HashMap<>();
        // Maps each machine id to its customerId, so that each coffee can be checked against the
        // owner of its machine; a dosage of 2 must give 200 milligrams.
        got.get("coffeeMachines").forEach(machine -> owners.put(machine.get("id"), machine.get("customerId")));
        for (var coffee : got.get("coffees")) {
            assertEquals(owners.get(coffee.get("coffeeMachineId")), coffee.get("customerId"));
            assertEquals((int) coffee.get("dosage") * 100, coffee.get("milligrams"));
        }
    }

    @Test
    void stopsWhenReferenceDataFails() {
        // A URL with port 0 makes the serializer's HTTP call fail, and the Future wraps the
        // resulting SerializationException in an ExecutionException.
        var failed = assertThrows(ExecutionException.class, () -> start(0).get(1, TimeUnit.MINUTES)); // nothing listens on port 0
        assertInstanceOf(SerializationException.class, failed.getCause());
    }
}
