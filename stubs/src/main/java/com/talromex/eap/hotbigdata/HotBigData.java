package com.talromex.eap.hotbigdata;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * Stand-in for the platform's Elasticsearch access (EAP.hotbigdata): one shared TransportClient to
 * the node in the settings eap.es.address (host:port) and eap.es.cluster.
 */
public class HotBigData {

    public static final String ADDRESS = System.getProperty("eap.es.address", "127.0.0.1:9300");

    public static final String CLUSTER = System.getProperty("eap.es.cluster", "hotbigdata");

    private TransportClient client;

    public synchronized TransportClient getClient() throws UnknownHostException {
        if (client == null) {
            String[] hostPort = ADDRESS.split(":");
            client = new PreBuiltTransportClient(Settings.builder().put("cluster.name", CLUSTER).build())
                    .addTransportAddress(new TransportAddress(InetAddress.getByName(hostPort[0]),
                            Integer.parseInt(hostPort[1])));
        }
        return client;
    }
}
