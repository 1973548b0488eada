/*
 * Runs FeatureStoreScheduler end to end. Feature-extraction answers are sent to the Kafka topic
 * Q_RESP_MESSAGE, buffered by the service into length-prefixed cache files under
 * msgTempDir/memory_es, then loaded into Elasticsearch indices named by the first four characters
 * of JGSK. The tests share one scheduler and depend on name order: test1 starts it, test2 and
 * test3 push answers and change the thread count through ZooKeeper, and test4 stops it. test5 to
 * test8 call EsCache and FaceFeatureEsStoreHandler directly. Waits poll through await.
 */
package com.talromex.face.feature.store.memory.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;
import com.talromex.eap.EAP;
import com.talromex.face.feature.store.memory.cache.EsCache;
import com.talromex.face.feature.store.memory.handler.cache.EsCacheHandler;
import com.talromex.face.feature.store.memory.handler.cache.FaceFeatureEsStoreHandler;
import com.talromex.face.stubs.StubServers;
import com.talromex.gwf.runtime.AbstractService;
import com.talromex.gwf.service.ServiceRepository;
import com.talromex.gwf.service.jdbc.EAPDataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONObject;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.elasticsearch.action.get.GetResponse;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The memory service started as the host starts it, with the real ZooKeeper, Kafka broker,
 * Elasticsearch node and videoweb database in this JVM; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeatureStoreSchedulerTest {

    /**
     * Only answers under this record key are buffered; the answer sent under ObjName=other never
     * reaches the cache.
     */
    private static final String KEY = "ObjName=resp_feature_extract";

    /**
     * Four raw bytes in Base64; test2 checks that they come back after the INFO_ID prefix.
     */
    private static final String FEATURE = Base64.getEncoder().encodeToString(new byte[] { 0, 0, -128, 63 });

    /**
     * Cache directory for FACE_CAPTURE_INFO answers; test2 expects exactly one file there at
     * first.
     */
    private static final File CACHE = new File("msgTempDir/memory_es/FACE_CAPTURE_INFO");

    /**
     * One scheduler for the whole class: test1 starts it, test3 sees it restart and test4 stops
     * it.
     */
    private static final FeatureStoreScheduler scheduler = new FeatureStoreScheduler();

    private static KafkaProducer<String, String> producer;

    /**
     * Like a Supplier but allowed to throw, so that await can count any failure as not ready.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        for (String dir : new String[] { "data", "msgTempDir" }) {
            if (Files.exists(Paths.get(dir))) {
                // Deleting in reverse order removes files before their folders, so no cache files
                // or data from a previous run are counted.
                Files.walk(Paths.get(dir)).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        StubServers.startZookeeper();
        StubServers.startKafka();
        StubServers.startElasticsearch();
        // The row for dev1 makes the loader write DEVICE_ID 1001. dev9 has no row, so test2 sees
        // an empty DEVICE_ID for it.
        new JdbcTemplate(new EAPDataSource("videoweb")).update("INSERT INTO V_VPLUS_DEVICE_INFO VALUES (?, ?, 194)", "dev1", "1001");
        Properties props = new Properties();
        props.put("bootstrap.servers", StubServers.KAFKA_ADDRESS);
        producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    }

    private static void await(String what, Check check) throws InterruptedException {
        // 600 tries 100 ms apart, about a minute.
        for (int i = 0; i < 600; i++) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static void send(String key, String uuid, String infoId, String jgsk, String deviceId, String feature) throws Exception {
        String userData = "{\"INFO_ID\":\"" + infoId + "\",\"JGSK\":\"" + jgsk + "\",\"DEVICE_ID\":\"" + deviceId + "\"}";
        // A null infoId makes USER_DATA an empty string rather than an object.
        String answer = "{\"UUID\":\"" + uuid + "\",\"USER_DATA\":" + (infoId == null ? "\"\"" : userData)
                + ",\"FEATURE_INFO\":\"" + feature + "\"}";
        // get() blocks until the broker acknowledges, so each send completes before the next one
        // starts.
        producer.send(new ProducerRecord<>("Q_RESP_MESSAGE", key, answer)).get();
    }

    private static String consumerSubscriptions() throws Exception {
        ZooKeeper zk = EAP.zkClient.getZooKeeper();
        // Kafka's high-level consumer registers each member of a group here, with JSON data that
        // maps the topic to its thread count.
        String path = "/consumers/pci_feature_extract_memory_es/ids";
        StringBuilder subscriptions = new StringBuilder();
        if (zk.exists(path, false) != null) {
            for (String id : zk.getChildren(path, false)) {
                subscriptions.append(new String(zk.getData(path + "/" + id, false, null)));
            }
        }
        // Empty when the group has no members or the path does not exist.
        return subscriptions.toString();
    }

    private static Map<String, Object> document(String index, String id) throws Exception {
        GetResponse doc = EAP.hotbigdata.getClient().prepareGet(index, "FACE_INFO", id).get();
        // null when the document is missing, which lets callers poll for it.
        return doc.isExists() ? doc.getSourceAsMap() : null;
    }

    /** The records of a cache file: each a 4-byte big-endian length, then that many bytes of JSON. */
    private static List<JSONObject> records(File file) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // A record that a writer has cut short makes readFully throw EOFException; inside
            // await, that counts as not ready.
            while (in.available() > 0) {
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                records.add(JSONObject.fromObject(new String(record, "UTF-8")));
            }
        }
        return records;
    }

    @Test
    public void test1StartRetriesTheConsumerUntilItCanBeCreated() throws Exception {
        // Consumer creation fails with this address. KafkaManager reads the setting at each
        // creation, so clearing it lets a later retry succeed.
        System.setProperty("eap.kafka.zk.address", "127.0.0.1:1");
        AbstractService service = new AbstractService("face/feature/memory", scheduler) {
        };
        scheduler.setInterval(200);
        scheduler.setService(service);
        // Registered under the URI where test4 looks the service up to reach its log.
        ServiceRepository.getInstance().put("face/feature/memory", service);
        scheduler.start();
        System.clearProperty("eap.kafka.zk.address");
        // No consumer is registered yet, which shows that the first attempt failed.
        assertEquals("", consumerSubscriptions());
        await("the consumer with 8 threads", () -> consumerSubscriptions().contains("\"Q_RESP_MESSAGE\":8"));
    }

    @Test
    public void test2AnswersAreBufferedThenLoaded() throws Exception {
        // Of these six answers, only 101 and 102 are expected in the cache. The others have
        // another key, another UUID, an empty USER_DATA or an empty feature.
        send("ObjName=other", "a_b_1", "103", "20261217", "dev1", FEATURE);
        send(KEY, "a_b_2", "104", "20261217", "dev1", FEATURE);
        send(KEY, "a_b_1", null, "20261217", "dev1", FEATURE);
        send(KEY, "a_b_1", "105", "20261217", "dev1", "");
        send(KEY, "a_b_1", "101", "20261217", "dev1", FEATURE);
        send(KEY, "a_b_1", "102", "20251217", "dev9", FEATURE);
        await("both answers in one cache file", () -> records(CACHE.listFiles()[0]).size() == 2);
        File file = CACHE.listFiles()[0];
        assertTrue(file.getName().matches("\\d{14}\\.tmp"));
        assertEquals("101", records(file).get(0).getString("INFO_ID"));
        assertEquals("dev9", records(file).get(1).getString("DEVICE_ID"));

        // the file being written is left alone until a later second starts another
        Thread.sleep(1100);
        assertTrue(file.exists());
        send(KEY, "a_b_1", "106", "20261217", "dev1", FEATURE);
        await("the first file loaded", () -> !file.exists());
        // The index name takes the first four characters of JGSK: 20261217 goes to
        // face_indice_2026 and 20251217 to face_indice_2025.
        Map<String, Object> known = document("face_indice_2026", "101");
        assertEquals("1001", known.get("DEVICE_ID"));
        assertEquals("20261217", known.get("JGSK"));
        // FEATURE holds INFO_ID 101 as eight big-endian bytes, followed by the decoded answer
        // feature.
        assertArrayEquals(Bytes.concat(Longs.toByteArray(101), Base64.getDecoder().decode(FEATURE)),
                Base64.getDecoder().decode((String) known.get("FEATURE")));
        assertEquals("", document("face_indice_2025", "102").get("DEVICE_ID"));
    }

    @Test
    public void test3ThreadNumChangeRestartsTheSchedule() throws Exception {
        ZooKeeper zk = EAP.zkClient.getZooKeeper();
        String path = "";
        for (String node : "vplus/config/gwf-face-feature-store-memory/thread_num".split("/")) {
            path += "/" + node;
            // Each level of the path is created in turn with no data, and only the leaf thread_num
            // gets the value 2. create throws if a node already exists.
            zk.create(path, path.endsWith("thread_num") ? "2".getBytes() : null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
        await("the consumer with 2 threads", () -> consumerSubscriptions().contains("\"Q_RESP_MESSAGE\":2"));
        send(KEY, "a_b_1", "107", "20261217", "dev1", FEATURE);
        // A recently written .tmp file shows that the restarted consumer buffered 107.
        await("107 in a cache file", () -> Arrays.stream(CACHE.listFiles()).anyMatch(file -> file.getName().endsWith(".tmp")
                && file.lastModified() > System.currentTimeMillis() - 5000));
        // Crossing a second before sending 108 starts a new file, so the file holding 107 becomes
        // eligible for loading.
        Thread.sleep(1100);
        send(KEY, "a_b_1", "108", "20261217", "dev1", FEATURE);
        await("107 loaded after the restart", () -> document("face_indice_2026", "107") != null);
    }

    @Test
    public void test4StopReportsShutdownAndRemovesTheConsumer() throws Exception {
        // The appender is added before stop so that the shutdown line is captured. Checking right
        // after stop means the line is logged before stop returns.
        StringWriter log = new StringWriter();
        ((AbstractService) ServiceRepository.getInstance().get("face/feature/memory")).getLog()
                .addAppender(new WriterAppender(new SimpleLayout(), log));
        scheduler.stop();
        assertTrue(log.toString().contains("status=SHUTDOWN"));
        // The consumer's ZooKeeper registration disappears some time after stop, so this is
        // polled.
        await("no consumer", () -> consumerSubscriptions().isEmpty());
    }

    @Test
    public void test5CacheFilesAreSkippedWhileCurrentDeletedWhenLoadedAndSetAsideWhenFailing() throws Exception {
        // The scheduler is stopped by now, so the test drives the cache for DRIVER_FACE_INFO
        // itself.
        FaceFeatureEsStoreHandler handler = new FaceFeatureEsStoreHandler(EsCache.ESTable.DRIVER_FACE_INFO);
        File dir = new File("msgTempDir/memory_es/DRIVER_FACE_INFO");
        String[] names = new String[3];
        String[] infoIds = { "not-a-number", "201", "202" };
        for (int i = 0; i < 3; i++) {
            // Sleeping past a second puts each row into its own file; the last name in sort order
            // is the one just written.
            Thread.sleep(1100);
            EsCache.putMap(row(infoIds[i], "19991217"), EsCache.ESTable.DRIVER_FACE_INFO);
            names[i] = new TreeSet<>(Arrays.asList(dir.list())).last();
            // handleCacheFiles returns how many finished files it took. At i=0 only the current
            // file exists, so 0. At i=1, file 0 fails and is set aside, giving 1. At i=2, file 1
            // with 201 is loaded, giving 1.
            assertEquals(i == 0 ? 0 : 1, EsCache.handleCacheFiles(handler, 10));
        }
        assertTrue(new File(dir, names[0] + "error").exists());
        assertFalse(new File(dir, names[1]).exists());
        assertTrue(new File(dir, names[2]).exists());
        // Only the current file, holding 202, is left, so nothing is taken.
        assertEquals(0, EsCache.handleCacheFiles(handler, 10));
        assertEquals("1001", document("face_indice_1999", "201").get("DEVICE_ID"));
    }

    private static Map<String, Object> row(String infoId, String jgsk) {
        Map<String, Object> row = new HashMap<>();
        row.put("INFO_ID", infoId);
        row.put("JGSK", jgsk);
        row.put("DEVICE_ID", "dev1");
        row.put("FEATURE", FEATURE);
        return row;
    }

    @Test
    public void test6RowsGoInBulksOf500IntoOneIndexPerJgskPrefix() throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // 1001 rows fill bulks of 500, 500 and 1, so a trailing partial bulk is covered too.
        for (int i = 1; i <= 1001; i++) {
            rows.add(row(String.valueOf(i), "19981217"));
        }
        // The same INFO_ID 1 under another JGSK prefix lands in face_indice_1997 instead of
        // overwriting.
        rows.add(row("1", "19971217"));
        new FaceFeatureEsStoreHandler(EsCache.ESTable.DRIVER_FACE_INFO).handleCacheList(rows);
        // The refresh makes the new documents visible to the counts below.
        EAP.hotbigdata.getClient().admin().indices().prepareRefresh("face_indice_1998", "face_indice_1997").get();
        assertEquals(1001, EAP.hotbigdata.getClient().prepareSearch("face_indice_1998").setSize(0).get().getHits().getTotalHits());
        assertEquals(1, EAP.hotbigdata.getClient().prepareSearch("face_indice_1997").setSize(0).get().getHits().getTotalHits());
    }

    @Test
    public void test7MainPrintsTheInfoIdOfTheFeatureBytes() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is swapped, then restored in finally so that later output is unaffected.
        System.setOut(new PrintStream(printed));
        try {
            FaceFeatureEsStoreHandler.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("225302782420143744", printed.toString().trim());
    }

    @Test
    public void test8NoAnswerIsLostWhileFilesAreLoadedAsTheyAreWritten() throws Exception {
        AtomicInteger put = new AtomicInteger();
        AtomicInteger handled = new AtomicInteger();
        // Counts rows instead of writing them to Elasticsearch.
        EsCacheHandler counter = new EsCacheHandler(EsCache.ESTable.NON_MOTOR_DRIVER_FACE_INFO) {
            @Override
            public void handleCacheList(List<Map<String, Object>> esDataList) {
                handled.addAndGet(esDataList.size());
            }
        };
        // writers across several second boundaries while the loader takes every finished file
        long end = System.currentTimeMillis() + 5000;
        Thread[] writers = new Thread[4];
        for (int i = 0; i < writers.length; i++) {
            writers[i] = new Thread(() -> {
                while (System.currentTimeMillis() < end) {
                    // Counted before each write; the writers are joined before the check, so every
                    // count has a finished putMap.
                    put.incrementAndGet();
                    EsCache.putMap(row("1", "19961217"), EsCache.ESTable.NON_MOTOR_DRIVER_FACE_INFO);
                }
            });
            writers[i].start();
        }
        while (System.currentTimeMillis() < end) {
            // Runs alongside the writers, so files are taken while writers move into new seconds.
            EsCache.handleCacheFiles(counter, 10);
        }
        for (Thread writer : writers) {
            writer.join();
        }
        // Rows still sitting in cache files were never handled, so they are added to the handled
        // count.
        int left = 0;
        for (File file : new File("msgTempDir/memory_es/NON_MOTOR_DRIVER_FACE_INFO").listFiles()) {
            left += records(file).size();
        }
        // Equality shows that no row was lost or handled twice.
        assertEquals(put.get(), handled.get() + left);
    }
}
