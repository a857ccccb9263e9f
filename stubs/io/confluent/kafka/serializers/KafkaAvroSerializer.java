package io.confluent.kafka.serializers;

import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Stand-in for Confluent's Avro serializer: registers the value's schema under "<topic>-value" in
 * the schema registry, then writes byte 0, the schema id as 4 bytes big-endian and the Avro binary.
 */
public class KafkaAvroSerializer implements Serializer<Object> {

    ObjectMapper json = new ObjectMapper();
    HttpClient http = HttpClient.newHttpClient();
    String registryUrl;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        // isKey is ignored, so keys are registered under "<topic>-value" too, unlike Confluent's
        // serializer, which uses "<topic>-key" for keys.
        registryUrl = String.valueOf(configs.get("schema.registry.url"));
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        try {
            Schema schema = ((GenericContainer) data).getSchema();
            String body = json.writeValueAsString(Map.of("schema", schema.toString()));
            // Registers the schema on every call with no id cache, unlike Confluent's serializer,
            // which caches ids per schema.
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(
                    registryUrl + "/subjects/" + topic + "-value/versions")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("Schema registry answered " + response.statusCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0);
            out.writeInt(json.readTree(response.body()).get("id").intValue());
            new SpecificDatumWriter<Object>(schema).write(data, EncoderFactory.get().directBinaryEncoder(out, null));
            return bytes.toByteArray();
        } catch (IOException | InterruptedException e) {
            throw new SerializationException("Could not serialize a value for " + topic + ": " + e, e);
        }
    }
}
