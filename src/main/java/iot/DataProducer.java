/*
 * Seeds Kafka with fixed Avro reference records for customers, coffee machines and devices, then
 * sends random coffee events in batches without end. The constructor fills shared properties, and
 * each sending method uses them. Each sending method builds its whole record list first, then
 * opens a new producer, sends, flushes and closes it. main calls initialiseSets once, then sends
 * ten coffees every twenty seconds.
 */
package iot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.SerializationException;

public class DataProducer {

    /**
     * Read each time a producer is created, so it must be filled before either sending method
     * runs.
     */
    Properties props = new Properties();
    /**
     * Reassigned by both sending methods, and each instance is closed in its method's finally
     * block.
     */
    KafkaProducer producer;

    /**
     * Keys are sent as plain strings, while values go through the Avro serializer, which uses the
     * registry URL.
     */
    public DataProducer(String registryUrl,String bootstrapServer) {
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "io.confluent.kafka.serializers.KafkaAvroSerializer");
        props.put("schema.registry.url", registryUrl);
        props.put("bootstrap.servers", bootstrapServer);

    }
    /**
     * The ids link the records into a chain: each device to a machine, and each machine to a
     * customer.
     */
    private void initialiseSets()  {
        List<ProducerRecord<Object, Object>> records = new ArrayList<>();

        Device [] devices = new Device[5];
        Customer [] customers = new Customer[3];
        CoffeeMachine [] coffeeMachines = new CoffeeMachine[5];

        customers[0] = Customer.newBuilder().setId("1").setName("Customer 1").setLatitude(12.3).setLongitude(34.2).build();
        customers[1] = Customer.newBuilder().setId("2").setName("Customer 2").setLatitude(45.3).setLongitude(-5.32).build();
        customers[2] = Customer.newBuilder().setId("3").setName("Customer 3").setLatitude(-65.987).setLongitude(43.97).build();

        coffeeMachines[0] = CoffeeMachine.newBuilder().setId("1").setCustomerId("1").setGroupCount(4).setSerial("1111").build();
        coffeeMachines[1] = CoffeeMachine.newBuilder().setId("2").setCustomerId("1").setGroupCount(4).setSerial("2222").build();
        coffeeMachines[2] = CoffeeMachine.newBuilder().setId("3").setCustomerId("2").setGroupCount(4).setSerial("3333").build();
        coffeeMachines[3] = CoffeeMachine.newBuilder().setId("4").setCustomerId("2").setGroupCount(4).setSerial("4444").build();
        coffeeMachines[4] = CoffeeMachine.newBuilder().setId("5").setCustomerId("3").setGroupCount(4).setSerial("5555").build();

        devices[0] = Device.newBuilder().setId("1").setCoffeeMachineId("1").setSerial("9999").setLatitude(12.34).setLongitude(12.98).build();
        devices[1] = Device.newBuilder().setId("2").setCoffeeMachineId("2").setSerial("8888").setLatitude(57.9).setLongitude(13.31).build();
        devices[2] = Device.newBuilder().setId("3").setCoffeeMachineId("3").setSerial("7777").setLatitude(45.3).setLongitude(-5.32).build();
        devices[3] = Device.newBuilder().setId("4").setCoffeeMachineId("4").setSerial("6666").setLatitude(45.3).setLongitude(-5.32).build();
        devices[4] = Device.newBuilder().setId("5").setCoffeeMachineId("5").setSerial("0000").setLatitude(-65.987).setLongitude(43.97).build();

        for (int i=0;i<3;i++) {
            records.add(new ProducerRecord<Object, Object>("customers", customers[i].getId(), customers[i]));
        }
        // Machines and devices share the index, so their records are interleaved in the send
        // order.
        for (int i=0;i<5;i++) {
            records.add(new ProducerRecord<Object, Object>("coffeeMachines", coffeeMachines[i].getId(), coffeeMachines[i]));
            records.add(new ProducerRecord<Object, Object>("devices", devices[i].getId(), devices[i]));
        }
        try {
            producer = new KafkaProducer(props);
            for(int i=0; i<records.size(); i++) {
                producer.send(records.get(i));
        }
        } catch(SerializationException e) {
            System.out.println("Something went wrong" + e.getMessage());
            throw e;
        } finally {
            // Flush waits for the asynchronous sends to finish before close.
            producer.flush();
            producer.close();
        }
    }
    /**
     * With coffeeNumber zero or below, the list stays empty, but a producer is still opened and
     * closed.
     */
    private void produceCoffees(int coffeeNumber) {
        List<ProducerRecord<Object, Object>> records = new ArrayList<>();
        for(int i=0;i<coffeeNumber;i++) {
            // Math.random lies in [0,1), so the truncated result is 1 to 4, matching the group
            // count of 4.
            int group = (int)((Math.random() * 4)+1);
            // Yields 1 to 5, matching the five coffee machine ids.
            int coffeeMachine = (int)((Math.random() * 5)+1);
            // The machine's owner, as set up in initialiseSets: 1 and 2 to customer 1, 3 and 4 to 2, 5 to 3.
            int customerNumber = (coffeeMachine+1)/2;
            // Dosage is 1 to 3, and milligrams scale by 100, so a dosage of 2 gives 200.
            int dosage = (int)((Math.random() * 3)+1);
            // The index suffix keeps ids distinct within a batch even when Instant.now() repeats.
            Coffee coffee = Coffee.newBuilder()
                    .setId(Instant.now() + "-" + i)
                    .setCustomerId(String.valueOf(customerNumber))
                    .setDosage(dosage)
                    .setCoffeeMachineId(String.valueOf(coffeeMachine))
                    .setGroupId(group)
                    .setMilligrams(dosage*100)
                    .setTimestamp(Instant.now()).build();
            records.add(new ProducerRecord<Object, Object>("coffees", coffee.getId(), coffee));
        }
        try {
            producer = new KafkaProducer(props);
            for(int i=0; i<records.size(); i++) {
                producer.send(records.get(i));
            }
        } catch(SerializationException e) {
            // Unlike the seeding step, the error is not rethrown here, so the loop in main goes
            // on.
            System.out.println("Something went wrong" + e.getMessage());
        } finally {
            producer.flush();
            producer.close();
        }

    }

    public static void main(String[] args) throws InterruptedException {
        // args[0] is the registry URL and args[1] the bootstrap servers; fewer arguments throw.
        DataProducer producer = new DataProducer(args[0],args[1]);
        producer.initialiseSets();
        while(true){
            producer.produceCoffees(10);
            System.out.println("10 coffees produced");
            // Waits 20 seconds between batches, and the loop ends only on an exception.
            Thread.sleep(20000);
        }
    }
}
