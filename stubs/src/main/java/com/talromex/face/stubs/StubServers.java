package com.talromex.face.stubs;

import com.talromex.eap.hotbigdata.HotBigData;
import com.talromex.eap.zookeeper.ZookeeperClient;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.apache.zookeeper.server.quorum.QuorumPeerConfig;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Launcher of the servers a run needs, all on loopback: the real ZooKeeper server, the real Kafka
 * broker, a real Elasticsearch node and the face-engine stand-in (the M engine). Addresses are the
 * settings eap.zk.address, stubs.kafka.address, eap.es.address (transport), stubs.es.http.port and
 * stubs.engine.port; data goes under the setting stubs.data (./data).
 */
public class StubServers {

    public static final String DATA = System.getProperty("stubs.data", "./data");

    public static final String KAFKA_ADDRESS = System.getProperty("stubs.kafka.address", "127.0.0.1:9092");

    public static final int ES_HTTP_PORT = Integer.getInteger("stubs.es.http.port", 9200);

    public static final int ENGINE_PORT = Integer.getInteger("stubs.engine.port", 9040);

    public static void main(String[] args) throws Exception {
        startZookeeper();
        startKafka();
        startElasticsearch();
        FaceEngineStub.start(ENGINE_PORT, "M");
        System.out.println("ZooKeeper " + ZookeeperClient.ADDRESS + ", Kafka " + KAFKA_ADDRESS + ", Elasticsearch "
                + HotBigData.ADDRESS + " (http " + ES_HTTP_PORT
                + "), face engine 127.0.0.1:" + ENGINE_PORT + " started");
        Thread.currentThread().join();
    }

    public static void startZookeeper() throws Exception {
        Properties props = new Properties();
        props.put("dataDir", DATA + "/zookeeper");
        props.put("clientPortAddress", ZookeeperClient.ADDRESS.split(":")[0]);
        props.put("clientPort", ZookeeperClient.ADDRESS.split(":")[1]);
        QuorumPeerConfig quorumConfig = new QuorumPeerConfig();
        quorumConfig.parseProperties(props);
        ServerConfig config = new ServerConfig();
        config.readFrom(quorumConfig);
        Thread server = new Thread(() -> {
            try {
                new ZooKeeperServerMain().runFromConfig(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "zookeeper-server");
        server.setDaemon(true);
        server.start();
        waitForPort(ZookeeperClient.ADDRESS);
    }

    public static void startKafka() throws Exception {
        // the broker of an earlier run stays registered until its ZooKeeper session expires
        ZooKeeper zooKeeper = new ZookeeperClient().getZooKeeper();
        while (zooKeeper.exists("/brokers/ids/0", false) != null) {
            Thread.sleep(500);
        }
        zooKeeper.close();
        Properties props = new Properties();
        props.put("broker.id", "0");
        props.put("zookeeper.connect", ZookeeperClient.ADDRESS);
        props.put("listeners", "PLAINTEXT://" + KAFKA_ADDRESS);
        props.put("log.dirs", DATA + "/kafka");
        props.put("offsets.topic.replication.factor", "1");
        new KafkaServerStartable(KafkaConfig.fromProps(props)).startup();
    }

    public static Node startElasticsearch() throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", DATA + "/elasticsearch")
                .put("cluster.name", HotBigData.CLUSTER)
                .put("node.name", "stub-node")
                .put("network.host", HotBigData.ADDRESS.split(":")[0])
                .put("transport.tcp.port", HotBigData.ADDRESS.split(":")[1])
                .put("http.port", ES_HTTP_PORT)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Collections.singletonList(Netty4Plugin.class), true) {
            @Override
            protected void registerDerivedNodeNameWithLogger(String nodeName) {
            }
        };
        node.start();
        return node;
    }

    private static void waitForPort(String address) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(address.split(":")[0], Integer.parseInt(address.split(":")[1]))) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }
}
