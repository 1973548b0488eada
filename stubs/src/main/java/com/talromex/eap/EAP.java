package com.talromex.eap;

import com.talromex.eap.hotbigdata.HotBigData;
import com.talromex.eap.kafka.KafkaManager;
import com.talromex.eap.keytool.KeyTool;
import com.talromex.eap.zookeeper.ZookeeperClient;

/**
 * Stand-in for the platform's entry point: the shared clients that the project's code reaches
 * through EAP. Each client hands on to the real library and takes its address from a setting.
 */
public class EAP {

    public static final ZookeeperClient zkClient = new ZookeeperClient();

    public static final KeyTool keyTool = new KeyTool();

    public static final KafkaManager kafka = new KafkaManager();

    public static final HotBigData hotbigdata = new HotBigData();
}
