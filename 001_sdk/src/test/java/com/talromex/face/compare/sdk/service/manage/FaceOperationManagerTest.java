/*
 * Drives FaceOperationEnum jobs through FaceOperationManager.runOperation with JSON parameters,
 * then checks either the result code or the result list rendered as JSON. One engine server on
 * port 19040 starts once for the class and all tests share it, so each test works on its own
 * library id. Helpers build Base64 little-endian float features and libraries with numbered faces.
 * The discovery test also starts a second engine and stops both, then restarts the master before
 * it ends.
 */
package com.talromex.face.compare.sdk.service.manage;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.talromex.face.compare.sdk.common.constant.operation.FaceOperationEnum;
import com.talromex.face.compare.sdk.common.util.zookeeper.FaceNodeZkCache;
import com.talromex.face.compare.sdk.model.CollisionResult;
import com.talromex.face.stubs.FaceEngineStub;
import com.talromex.face.stubs.StubServers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SDK jobs through FaceOperationManager.runOperation, against the real ZooKeeper server and the
 * face-engine stand-in.
 */
public class FaceOperationManagerTest {

    /**
     * Address that FaceNodeZkCache is expected to report as master; it matches the port the master
     * engine is started on.
     */
    private static final String MASTER = "http://127.0.0.1:19040";

    /**
     * Static and reassigned by the discovery test, which stops this engine and starts a new one on
     * the same port.
     */
    private static FaceEngineStub master;

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.startZookeeper();
        master = FaceEngineStub.start(19040, "M");
    }

    private static CollisionResult run(FaceOperationEnum operation, String params) {
        // fastjson accepts loose JSON text here (unquoted keys, single quotes), which lets the
        // tests write parameters compactly.
        return FaceOperationManager.runOperation(JSON.parseObject(params), operation);
    }

    private static String fea(float... values) {
        // Each float takes four little-endian bytes, so fea(1, 0) gives eight bytes, which
        // Base64-encode to 12 characters.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    /** Creates a library holding face i+1 with features[i]. */
    private static void library(String libraryId, String... features) {
        assertEquals(0, run(FaceOperationEnum.FACEDB_CREATE, "{libraryId:'" + libraryId + "'}").getCode());
        // The TreeMap numbers the faces 1..n in order. The map goes into params after parsing
        // because parsed JSON objects only have String keys, while the faces need Long ids.
        Map<Long, String> faces = new TreeMap<>();
        for (int i = 0; i < features.length; i++) {
            faces.put(i + 1L, features[i]);
        }
        Map<String, Object> params = JSON.parseObject("{libraryId:'" + libraryId + "'}");
        params.put("features", faces);
        assertEquals(0, FaceOperationManager.runOperation(params, FaceOperationEnum.FACEDB_REGISTER).getCode());
    }

    private static String json(CollisionResult result) {
        // Only the list is compared, so the expected strings leave out code and message.
        return JSON.toJSONString(result.getList());
    }

    @Test
    public void createAndExist() {
        assertEquals("[false]", json(run(FaceOperationEnum.FACEDB_ISEXIST, "{libraryId:'s1'}")));
        assertEquals(0, run(FaceOperationEnum.FACEDB_CREATE, "{libraryId:'s1'}").getCode());
        assertEquals("[true]", json(run(FaceOperationEnum.FACEDB_ISEXIST, "{libraryId:'s1'}")));
    }

    @Test
    public void registerThenSearchOne2N() {
        library("s3", fea(1, 0), fea(0.6f, 0.8f), fea(0, 1));
        String search = "{libraryId:'s3', feature:'" + fea(1, 0) + "', similarity:50, topN:";
        // The expected values equal 100 times the cosine of the vectors. Face 2 gives 1·0.6 +
        // 0·0.8 = 0.6, so 60. Face 3 gives 0, below similarity 50, so it is absent. topN 1 keeps
        // only the best match.
        assertEquals("[{\"ID\":\"1\",\"SIMILARITY\":100},{\"ID\":\"2\",\"SIMILARITY\":60}]",
                json(run(FaceOperationEnum.FACEDB_STATIC_ONE2N, search + "5}")));
        assertEquals("[{\"ID\":\"1\",\"SIMILARITY\":100}]", json(run(FaceOperationEnum.FACEDB_STATIC_ONE2N, search + "1}")));
    }

    @Test
    public void logoutRemovesFaces() {
        library("s4", fea(1, 0), fea(1, 0));
        assertEquals(0, run(FaceOperationEnum.FACEDB_LOGOUT, "{libraryId:'s4', ids:'1'}").getCode());
        // Both faces match the probe equally, so seeing only face 2 shows that id 1 was removed.
        assertEquals("[{\"ID\":\"2\",\"SIMILARITY\":100}]", json(run(FaceOperationEnum.FACEDB_STATIC_ONE2N,
                "{libraryId:'s4', feature:'" + fea(1, 0) + "', similarity:50, topN:5}")));
    }

    @Test
    public void deleteThenEngineCodeComesBack() {
        library("s5", fea(1, 0));
        assertEquals(0, run(FaceOperationEnum.FACEDB_DELETE, "{libraryId:'s5'}").getCode());
        assertEquals("[false]", json(run(FaceOperationEnum.FACEDB_ISEXIST, "{libraryId:'s5'}")));
        // Deleting a library that no longer exists gives 101 rather than 0.
        assertEquals(101, run(FaceOperationEnum.FACEDB_DELETE, "{libraryId:'s5'}").getCode());
    }

    @Test
    public void featureOne2One() {
        // (3,4)·(4,3) = 24, divided by the lengths 5·5 gives a cosine of 0.96, so 96.
        assertEquals("[{\"SIMILARITY\":96}]", json(run(FaceOperationEnum.FACE_FEA_ONE2ONE,
                "{featureFrom:'" + fea(3, 4) + "', featureTo:'" + fea(4, 3) + "'}")));
    }

    @Test
    public void pictureOne2One() throws Exception {
        File from = File.createTempFile("face", ".jpg");
        File to = File.createTempFile("face", ".jpg");
        Files.write(from.toPath(), new byte[] { 0, 0, 1 });
        Files.write(to.toPath(), new byte[] { 0, 1, 1 });
        assertEquals("[{\"SIMILARITY\":80}]", json(run(FaceOperationEnum.FACE_URL_ONE2ONE,
                "{urlFrom:'" + from.toURI() + "', urlTo:'" + to.toURI() + "'}")));
        // A URL to a file that does not exist gives 106 instead of a similarity.
        assertEquals(106, run(FaceOperationEnum.FACE_URL_ONE2ONE,
                "{urlFrom:'" + from.toURI() + "', urlTo:'file:/no/such/picture.jpg'}").getCode());
    }

    @Test
    public void searchM2N() {
        library("s9m", fea(1, 0), fea(0.8f, 0.6f));
        library("s9n", fea(1, 0), fea(0, 1));
        // Each face of the first library is matched against the second with eachTopN 1. Face 1
        // (1,0) fits face 1 at 100, and face 2 (0.8,0.6) fits face 1 at a cosine of 0.8, so 80.
        assertEquals("[{\"ID\":\"1\",\"LIST\":[{\"ID\":\"1\",\"SIMILARITY\":100}]},"
                + "{\"ID\":\"2\",\"LIST\":[{\"ID\":\"1\",\"SIMILARITY\":80}]}]", json(run(FaceOperationEnum.FACEDB_STATIC_M2N,
                        "{libraryIds:'s9m,s9n', similarity:50, topN:5, eachTopN:1}")));
    }

    @Test
    public void searchN2N() {
        library("s10", fea(1, 0), fea(0.96f, 0.28f), fea(0, 1), fea(0.28f, 0.96f), fea(0.7071f, 0.7071f));
        // At similarity 90, pairs 1–2 and 3–4 each have a cosine of 0.96. Face 5 scores 0.7071
        // against faces 1 and 3 and about 0.877 against faces 2 and 4, all below 90, so it joins
        // no group.
        assertEquals("[{\"PERSON_IDS\":[[1,2],[3,4]]}]",
                json(run(FaceOperationEnum.FACEDB_STATIC_N2N, "{libraryId:'s10', similarity:90}")));
    }

    @Test
    public void badParametersGive1102() {
        // In each case a parameter has the wrong type, is empty or is left out.
        String[][] cases = { { "FACEDB_CREATE", "{libraryId:''}" }, { "FACEDB_DELETE", "{libraryId:1}" },
                { "FACEDB_ISEXIST", "{}" }, { "FACEDB_REGISTER", "{libraryId:'x'}" },
                { "FACEDB_LOGOUT", "{libraryId:'x', ids:[1,2]}" }, { "FACE_URL_ONE2ONE", "{urlFrom:'a', urlTo:''}" },
                { "FACE_FEA_ONE2ONE", "{featureFrom:'a'}" }, { "FACEDB_STATIC_N2N", "{libraryId:'x', similarity:'80'}" },
                { "FACEDB_STATIC_ONE2N", "{libraryId:'x', feature:'f', similarity:80}" },
                { "FACEDB_STATIC_M2N", "{libraryIds:'a,b', similarity:80, topN:5, eachTopN:1.5}" } };
        for (String[] c : cases) {
            // The operation name is the assertion message, so a failure names its case.
            assertEquals(c[0], 1102, run(FaceOperationEnum.valueOf(c[0]), c[1]).getCode());
        }
        // A null parameter map gives the same code instead of throwing.
        assertEquals(1102, FaceOperationManager.runOperation(null, FaceOperationEnum.FACEDB_CREATE).getCode());
    }

    /** The engines that round robin hands out, polled until they are the expected ones. */
    private static void awaitEngines(String... expected) throws InterruptedException {
        Set<String> engines = new HashSet<>();
        // Polls up to 100 rounds 100 ms apart, about 10 s. Each round draws four addresses, enough
        // for round robin over two engines to hand out both. With no expected engines the empty
        // set matches at once, so no round runs.
        for (int i = 0; i < 100 && !engines.equals(new HashSet<>(Arrays.asList(expected))); i++) {
            Thread.sleep(100);
            engines.clear();
            for (int j = 0; j < 4 && expected.length > 0; j++) {
                engines.add(FaceNodeZkCache.getInstance().getEngineAddress());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(expected)), engines);
    }

    @Test
    public void discoveryRoutesAndRefreshes() throws Exception {
        FaceEngineStub second = FaceEngineStub.start(19041, "S");
        awaitEngines(MASTER, "http://127.0.0.1:19041");
        // Of the two engines, the one on port 19040 is reported as master.
        assertEquals(MASTER, FaceNodeZkCache.getInstance().getMasterEngineAddress());
        library("s12", fea(1, 0));
        // library changes all reach the master; the rest alternate, and only the master has s12
        library("s12", fea(1, 0));
        // The second library call above also asserts code 0 for creating a library that already
        // exists. The two ISEXIST calls go to different engines, so exactly one of them sees s12.
        Set<String> exists = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            exists.add(json(run(FaceOperationEnum.FACEDB_ISEXIST, "{libraryId:'s12'}")));
        }
        assertEquals(new HashSet<>(List.of("[true]", "[false]")), exists);

        second.stop();
        // Once the second engine is gone from the cache, every call reaches the master, which
        // holds s12.
        awaitEngines(MASTER);
        assertEquals("[true]", json(run(FaceOperationEnum.FACEDB_ISEXIST, "{libraryId:'s12'}")));
        assertEquals("[true]", json(run(FaceOperationEnum.FACEDB_ISEXIST, "{libraryId:'s12'}")));

        master.stop();
        // awaitEngines cannot wait for an empty set, since that matches at once, so a fixed second
        // gives the cache time to drop the master.
        Thread.sleep(1000);
        // With no engine left, both a library change and a query give 1105.
        assertEquals(1105, run(FaceOperationEnum.FACEDB_CREATE, "{libraryId:'s12'}").getCode());
        assertEquals(1105, run(FaceOperationEnum.FACEDB_ISEXIST, "{libraryId:'s12'}").getCode());
        // a bad call is refused before any engine is asked
        assertEquals(1102, run(FaceOperationEnum.FACEDB_ISEXIST, "{libraryId:''}").getCode());
        // Restarted on the same port and awaited, so that tests running later still find an
        // engine.
        master = FaceEngineStub.start(19040, "M");
        awaitEngines(MASTER);
    }
}
