package com.talromex.eap.kafka;

import kafka.message.MessageAndMetadata;

/**
 * Stand-in for the platform's Kafka callback: handles one consumed message.
 */
public interface MessageHandler {

    void handle(MessageAndMetadata<byte[], byte[]> data) throws Exception;
}
