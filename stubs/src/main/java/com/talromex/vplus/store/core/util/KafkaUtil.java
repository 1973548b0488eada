package com.talromex.vplus.store.core.util;

import com.talromex.eap.EAP;
import com.talromex.eap.kafka.MessageHandler;
import com.talromex.gwf.runtime.AbstractService;

/**
 * Stand-in for the platform's Kafka helper: retries a consumer that could not be created.
 */
public class KafkaUtil {

    /**
     * Tries EAP.kafka.createConsumer every retryMillis in the background until it works.
     */
    public static void restartConsumer(String topic, String group, int threadNum, long retryMillis,
            AbstractService service, MessageHandler handler) {
        Thread retry = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(retryMillis);
                    EAP.kafka.createConsumer(topic, group, threadNum, handler);
                    service.getLog().info("KafkaUtil.restartConsumer 成功创建kafka消费者 topic:" + topic + " , groupid : " + group);
                    return;
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    service.getLog().error("KafkaUtil.restartConsumer 创建kafka消费者失败，" + retryMillis + "ms后重试", e);
                }
            }
        }, "kafka-restart-" + topic);
        retry.setDaemon(true);
        retry.start();
    }
}
