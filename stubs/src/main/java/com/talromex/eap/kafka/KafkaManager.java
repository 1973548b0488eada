package com.talromex.eap.kafka;

import com.talromex.eap.zookeeper.ZookeeperClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's Kafka access (EAP.kafka): Kafka's high-level consumer, one thread a
 * stream. It finds the brokers through the ZooKeeper in the setting eap.kafka.zk.address, which
 * defaults to eap.zk.address and is read at each creation.
 */
public class KafkaManager {

    private static final Logger log = Logger.getLogger(KafkaManager.class);

    private final Map<String, ConsumerConnector> consumers = new ConcurrentHashMap<>();

    public void createConsumer(String topic, String group, int threadNum, MessageHandler handler) {
        Properties props = new Properties();
        props.put("zookeeper.connect", System.getProperty("eap.kafka.zk.address", ZookeeperClient.ADDRESS));
        props.put("zookeeper.connection.timeout.ms", "5000");
        props.put("group.id", group);
        props.put("auto.offset.reset", "smallest");
        ConsumerConnector connector = Consumer.createJavaConsumerConnector(new ConsumerConfig(props));
        List<KafkaStream<byte[], byte[]>> streams = connector
                .createMessageStreams(Collections.singletonMap(topic, threadNum)).get(topic);
        consumers.put(topic + "/" + group, connector);
        for (KafkaStream<byte[], byte[]> stream : streams) {
            new Thread(() -> {
                for (MessageAndMetadata<byte[], byte[]> data : stream) {
                    try {
                        handler.handle(data);
                    } catch (Exception e) {
                        log.error("KafkaManager 消息处理失败 topic:" + topic, e);
                    }
                }
            }, "kafka-" + topic + "-" + group).start();
        }
    }

    public void removeConsumer(String topic, String group) {
        ConsumerConnector connector = consumers.remove(topic + "/" + group);
        if (connector != null) {
            connector.shutdown();
        }
    }
}
