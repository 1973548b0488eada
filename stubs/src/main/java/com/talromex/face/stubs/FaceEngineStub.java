package com.talromex.face.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talromex.eap.zookeeper.ZookeeperClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the face engine: no served package does face recognition. An HTTP server that
 * answers every path of FaceOperationEnum, keeps its libraries in memory and registers itself in
 * ZooKeeper under /bigdata/face/engines_online as "ip,,,,,,port,type". A feature is Base64 of
 * little-endian float32 values; two features score their cosine similarity (0 when below 0), two
 * pictures the cosine similarity of their byte histograms.
 */
public class FaceEngineStub {

    public static final String ENGINES_PATH = "/bigdata/face/engines_online";

    private final Map<String, Map<String, float[]>> libraries = new ConcurrentHashMap<>();

    private HttpServer server;

    private ZooKeeper zooKeeper;

    /**
     * Starts an engine of the given type ("M" for the master) on 127.0.0.1:port.
     */
    public static FaceEngineStub start(int port, String type) throws Exception {
        FaceEngineStub engine = new FaceEngineStub();
        engine.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        engine.server.createContext("/", engine::answer);
        engine.server.start();
        engine.zooKeeper = new ZookeeperClient().getZooKeeper();
        for (String parent : new String[] { "/bigdata", "/bigdata/face", ENGINES_PATH }) {
            try {
                engine.zooKeeper.create(parent, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // left by an earlier engine
            }
        }
        try {
            // left by an engine of an earlier run whose session has not expired yet
            engine.zooKeeper.delete(ENGINES_PATH + "/engine-" + port, -1);
        } catch (KeeperException.NoNodeException e) {
            // none
        }
        engine.zooKeeper.create(ENGINES_PATH + "/engine-" + port, ("127.0.0.1,,,,,," + port + "," + type)
                .getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        return engine;
    }

    /**
     * Stops answering and removes the engine's node from ZooKeeper.
     */
    public void stop() throws InterruptedException {
        zooKeeper.close();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JSONObject resp = new JSONObject();
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject req = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            resp.put("STATUS_CODE", 0);
            resp.put("STATUS_DESC", "处理成功");
            handle(exchange.getRequestURI().getPath().substring(1), req, resp);
        } catch (EngineError e) {
            resp.put("STATUS_CODE", e.code);
            resp.put("STATUS_DESC", e.getMessage());
        } catch (Exception e) {
            resp.put("STATUS_CODE", 103);
            resp.put("STATUS_DESC", "算法内部异常:" + e);
        }
        byte[] body = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void handle(String path, JSONObject req, JSONObject resp) {
        switch (path) {
            case "v2/face/createLib":
                libraries.putIfAbsent(need(req, "GROUP_ID"), new ConcurrentHashMap<>());
                break;
            case "v2/face/deleteLib":
                library(req, "GROUP_ID");
                libraries.remove(need(req, "GROUP_ID"));
                break;
            case "v2/face/testLibExist":
                resp.put("IS_EXIST", libraries.containsKey(need(req, "GROUP_ID")) ? "1" : "0");
                break;
            case "v2/face/registerFace": {
                Map<String, float[]> library = library(req, "GROUP_ID");
                for (JSONObject face : faces(req)) {
                    library.put(need(face, "FACE_ID"), feature(need(face, "FACE_FEA")));
                }
                break;
            }
            case "v2/face/unregisterFace": {
                Map<String, float[]> library = library(req, "GROUP_ID");
                for (JSONObject face : faces(req)) {
                    library.remove(need(face, "FACE_ID"));
                }
                break;
            }
            case "v2/face/feaIdentify121":
                resp.put("SCORE", cosine(feature(need(req, "FACE_FEA_1")), feature(need(req, "FACE_FEA_2"))));
                break;
            case "v2/face/picIdentify121":
                resp.put("SCORE", cosine(histogram(need(req, "PIC_1")), histogram(need(req, "PIC_2"))));
                break;
            case "v2/face/staticLibIdentify":
                resp.put("RESULT_INFO", search(library(req, "GROUP_ID"), feature(need(req, "FACE_FEA")),
                        threshold(req), count(req, "TOP_N")));
                break;
            case "v2/face/staticLibM2N":
                resp.put("RESULT_INFO", searchM2N(req));
                break;
            case "v2/face/staticLibN2N":
                resp.put("RESULT_INFO", groupN2N(library(req, "GROUP_ID"), threshold(req)));
                break;
            default:
                throw new EngineError(108, "未知的请求路径:" + path);
        }
    }

    /**
     * Faces of the library scoring at or above threshold, best first, at most topN.
     */
    private List<JSONObject> search(Map<String, float[]> library, float[] feature, float threshold, int topN) {
        List<JSONObject> result = new ArrayList<>();
        library.forEach((faceId, other) -> {
            float score = cosine(feature, other);
            if (score >= threshold) {
                result.add(json("FACE_ID", faceId, "SCORE", score));
            }
        });
        result.sort(Comparator.comparing((JSONObject face) -> face.getFloat("SCORE")).reversed());
        return result.subList(0, Math.min(topN, result.size()));
    }

    /**
     * Each face of library M with its matches in library N, at most EACH_TOP_N a face; the faces
     * with the best matches first, at most TOP_N.
     */
    private List<JSONObject> searchM2N(JSONObject req) {
        Map<String, float[]> libraryN = library(req, "GROUP_ID_N");
        float threshold = threshold(req);
        int eachTopN = count(req, "EACH_TOP_N");
        List<JSONObject> result = new ArrayList<>();
        library(req, "GROUP_ID_M").forEach((faceId, feature) -> {
            List<JSONObject> faces = search(libraryN, feature, threshold, eachTopN);
            if (!faces.isEmpty()) {
                result.add(json("FACE_ID", faceId, "FACES", faces));
            }
        });
        result.sort(Comparator.comparing((JSONObject face) -> face.getJSONArray("FACES").getJSONObject(0)
                .getFloat("SCORE")).reversed());
        return result.subList(0, Math.min(count(req, "TOP_N"), result.size()));
    }

    /**
     * Groups of two or more faces of the library joined by scores at or above threshold.
     */
    private List<List<JSONObject>> groupN2N(Map<String, float[]> library, float threshold) {
        List<String> ids = new ArrayList<>(library.keySet());
        int[] group = new int[ids.size()];
        for (int i = 0; i < group.length; i++) {
            group[i] = i;
        }
        for (int i = 0; i < group.length; i++) {
            for (int j = i + 1; j < group.length; j++) {
                if (group[i] != group[j] && cosine(library.get(ids.get(i)), library.get(ids.get(j))) >= threshold) {
                    int from = group[j];
                    for (int k = 0; k < group.length; k++) {
                        group[k] = group[k] == from ? group[i] : group[k];
                    }
                }
            }
        }
        Map<Integer, List<JSONObject>> groups = new LinkedHashMap<>();
        for (int i = 0; i < group.length; i++) {
            groups.computeIfAbsent(group[i], g -> new ArrayList<>()).add(json("FACE_ID", ids.get(i)));
        }
        List<List<JSONObject>> result = new ArrayList<>();
        groups.values().stream().filter(faces -> faces.size() > 1).forEach(result::add);
        return result;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private String need(JSONObject req, String key) {
        String value = req.getString(key);
        if (value == null || value.isEmpty()) {
            throw new EngineError(108, "参数错误,缺少" + key);
        }
        return value;
    }

    private Map<String, float[]> library(JSONObject req, String key) {
        Map<String, float[]> library = libraries.get(need(req, key));
        if (library == null) {
            throw new EngineError(101, "指定的静态库不存在:" + req.getString(key));
        }
        return library;
    }

    private List<JSONObject> faces(JSONObject req) {
        JSONArray faces = req.getJSONArray("FACE_FEA_LIST");
        if (faces == null) {
            throw new EngineError(108, "参数错误,缺少FACE_FEA_LIST");
        }
        return faces.toJavaList(JSONObject.class);
    }

    private float threshold(JSONObject req) {
        return Float.parseFloat(need(req, "THRESHOLD"));
    }

    private int count(JSONObject req, String key) {
        return Integer.parseInt(need(req, key));
    }

    private float[] feature(String base64) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
            float[] feature = new float[buffer.remaining() / 4];
            buffer.asFloatBuffer().get(feature);
            return feature;
        } catch (IllegalArgumentException e) {
            throw new EngineError(108, "参数错误,特征不是Base64");
        }
    }

    private float[] histogram(String url) {
        float[] histogram = new float[256];
        try (InputStream in = new URL(url).openStream()) {
            for (byte b : in.readAllBytes()) {
                histogram[b & 0xff]++;
            }
        } catch (Exception e) {
            throw new EngineError(106, "请求的图片不可访问:" + url);
        }
        return histogram;
    }

    private static float cosine(float[] a, float[] b) {
        if (a.length != b.length) {
            throw new EngineError(108, "参数错误,特征长度不一致");
        }
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : (float) Math.max(0, dot / Math.sqrt(normA * normB));
    }

    private static class EngineError extends RuntimeException {
        private final int code;

        EngineError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
