/*
 * Builds the request map for the comparison engine from a web request map, picking engine keys by
 * operation. webReq2EngineReq creates a new map holding a UUID, then switches on the operation.
 * Each case hands both maps to one private helper, which copies and renames fields, for example
 * libraryId to GROUP_ID and a similarity percentage to a THRESHOLD fraction. The web map is only
 * read; the engine map is what gets returned. Operations not named in the switch get a map that
 * holds only the UUID.
 */
package com.talromex.face.compare.sdk.common.util.engine;

import com.talromex.eap.EAP;
import com.talromex.eap.util.StringUtil;
import com.talromex.face.compare.sdk.common.constant.operation.FaceOperationEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc    请求引擎的对象转换类
 */
public class ReqEngParamTransUtil {

    /**
     * @desc    请求引擎的对象转换 (通用: HTTP请求参数 -> 人脸比对服务参数)
     */
    public static Map<String, Object> webReq2EngineReq(Map<String, Object> webReqMap, FaceOperationEnum optEnum) {
        Map<String, Object> engineReqMap = new HashMap<>();
        // This UUID is replaced if the map is later passed through EngineReqUtil.reqEngine, which
        // puts its own.
        engineReqMap.put("UUID", EAP.keyTool.getUUID());

        // Creating, checking and deleting a library need only the library id, so these three share
        // one branch.
        switch (optEnum) {
            case FACEDB_CREATE:
            case FACEDB_ISEXIST:
            case FACEDB_DELETE:
                engineReqMap.put("GROUP_ID", webReqMap.get("libraryId"));
                break;

            case FACEDB_REGISTER:
                engineReqMap = addReqEngRegistFaceInfo(webReqMap, engineReqMap);
                break;

            case FACEDB_LOGOUT:
                engineReqMap = addReqEngDelFaceInfo(webReqMap, engineReqMap);
                break;
            case FACE_URL_ONE2ONE:
                engineReqMap = addReqEngFaceUrlOne2OneInfo(webReqMap, engineReqMap);
                break;
            case FACE_FEA_ONE2ONE:
                engineReqMap = addReqEngFaceFeaOne2OneInfo(webReqMap, engineReqMap);
                break;
            case FACEDB_STATIC_N2N:
                engineReqMap = addReqEngFaceN2NInfo(webReqMap, engineReqMap);
                break;
            case FACEDB_STATIC_ONE2N:
               engineReqMap = addReqEngFaceOne2NInfo(webReqMap, engineReqMap);
               break;
            case FACEDB_STATIC_M2N:
               engineReqMap = addReqEngFaceM2NInfo(webReqMap, engineReqMap);
               break;
            // 其它操作先不做
        }
        return engineReqMap;
    }

    /**
     * @desc   人脸注册的请求参数转换
     */
    private static Map<String, Object> addReqEngRegistFaceInfo(Map<String, Object> webReqMap, Map<String, Object> engineReqMap) {
        List<Map<String, Object>> engFaceFeaList = new ArrayList<>();
        // Unchecked cast: "features" must map face ids to feature strings, and a null value here
        // makes forEach throw NullPointerException. Each pair becomes one FACE_FEA_LIST element
        // with the id turned into a string. The list order follows the map's iteration order.
        Map<Long, String> features = (Map<Long, String>) webReqMap.get("features");

        features.forEach((faceId, feature) -> {
            Map<String, Object> engFaceFea = new HashMap<String, Object>() {{
                put("FACE_ID", faceId+"");
                put("FACE_FEA", feature);
            }};
            engFaceFeaList.add(engFaceFea);
        });
        engineReqMap.put("GROUP_ID", webReqMap.get("libraryId"));
        engineReqMap.put("FACE_FEA_LIST", engFaceFeaList);
        return engineReqMap;
    }

    /**
     * @desc   人脸注销的请求参数转换
     */
    private static Map<String, Object> addReqEngDelFaceInfo(Map<String, Object> webReqMap, Map<String, Object> engineReqMap) {
        // "ids" is a comma-separated string, so "7,9" becomes the two entries {FACE_ID:"7"} and
        // {FACE_ID:"9"}. No trimming is done, so "7, 9" yields " 9" as the second id.
        String faceIds = StringUtil.toString(webReqMap.get("ids"));
        String[] faceIdArray = faceIds.split(",");

        List<Map<String, Object>> engFaceFeaList = new ArrayList<>();
        for (String faceId : faceIdArray) {
            Map<String, Object> engFaceFea = new HashMap<String, Object>() {{
                put("FACE_ID", faceId+"");
            }};
            engFaceFeaList.add(engFaceFea);
        }

        engineReqMap.put("GROUP_ID", webReqMap.get("libraryId"));
        engineReqMap.put("FACE_FEA_LIST", engFaceFeaList);
        return engineReqMap;
    }

    /**
     * @desc    1:1 图片-图片比对的请求参数转换
     */
    private static Map<String, Object> addReqEngFaceUrlOne2OneInfo(Map<String, Object> webReqMap, Map<String, Object> engineReqMap) {
        engineReqMap.put("PIC_1", webReqMap.get("urlFrom"));
        engineReqMap.put("PIC_2", webReqMap.get("urlTo"));
        return engineReqMap;
    }

    /**
     * @desc    1:1 特征-特征比对的请求参数转换
     */
    private static Map<String, Object> addReqEngFaceFeaOne2OneInfo(Map<String, Object> webReqMap, Map<String, Object> engineReqMap) {
        engineReqMap.put("FACE_FEA_1", webReqMap.get("featureFrom"));
        engineReqMap.put("FACE_FEA_2", webReqMap.get("featureTo"));
        return engineReqMap;
    }

    /**
     * @desc    N:N 静态库检测的请求参数转换
     */
    private static Map<String, Object> addReqEngFaceN2NInfo(Map<String, Object> webReqMap, Map<String, Object> engineReqMap) {
        // The cast needs an Integer value, and a missing similarity throws. The percentage becomes
        // a fraction: 85 gives 85/100f = 0.85, sent as the string "0.85".
        int similarity = (int) webReqMap.get("similarity");

        engineReqMap.put("GROUP_ID", webReqMap.get("libraryId"));
        engineReqMap.put("THRESHOLD", (similarity/100f)+"");
        return engineReqMap;
    }

    /**
     * @desc    1:N 静态库比对的请求参数转换
     */
    private static Map<String, Object> addReqEngFaceOne2NInfo(Map<String, Object> webReqMap, Map<String, Object> engineReqMap) {
        // Uses the same percent-to-string threshold as N:N; the feature and topN values are copied
        // unchanged.
        int similarity = (int) webReqMap.get("similarity");

        engineReqMap.put("GROUP_ID", webReqMap.get("libraryId"));
        engineReqMap.put("FACE_FEA", webReqMap.get("feature"));
        engineReqMap.put("TOP_N", webReqMap.get("topN"));
        engineReqMap.put("THRESHOLD", (similarity/100f)+"");
        return engineReqMap;
    }

    /**
     * @desc    M:N 静态库差异库比对的请求参数转换
     */
    private static Map<String, Object> addReqEngFaceM2NInfo(Map<String, Object> webReqMap, Map<String, Object> engineReqMap) {
        // libraryIds must hold at least two comma-separated ids: the first becomes GROUP_ID_M and
        // the second GROUP_ID_N, so "a,b" gives M=a and N=b. With a single id, groupIdArray[1]
        // throws ArrayIndexOutOfBoundsException, and any ids after the second are ignored.
        String[] groupIdArray = StringUtil.toString(webReqMap.get("libraryIds")).split(",");
        int similarity = (int) webReqMap.get("similarity");

        engineReqMap.put("TOP_N", webReqMap.get("topN"));
        engineReqMap.put("EACH_TOP_N", webReqMap.get("eachTopN"));
        engineReqMap.put("THRESHOLD", (similarity/100f)+"");

        engineReqMap.put("GROUP_ID_M", groupIdArray[0]);
        engineReqMap.put("GROUP_ID_N", groupIdArray[1]);
        return engineReqMap;
    }
}
