/*
 * Turns a feature-extraction response into a FACE_CAPTURE_INFO record for EsCache. It reads the
 * feature string from the response and the identifiers from its USER_DATA JSON, then passes them
 * together to EsCache.putMap.
 */
package com.talromex.face.feature.store.memory.handler.kafka;

import com.google.common.collect.Maps;
import com.talromex.eap.util.StringUtil;
import com.talromex.face.feature.store.memory.cache.EsCache;
import com.talromex.face.feature.store.memory.handler.IHandler;

import java.util.Map;

import net.sf.json.JSONObject;

public class FaceFeatureRespHandler implements IHandler {

	@Override
	public void handle(Object obj) throws Exception {

		// Anything other than a JSONObject, including null, is ignored without error.
		if (null != obj && obj instanceof JSONObject) {
			insertFaceFeatureIntoBigDataEs((JSONObject) obj);
		}

	}

	private void insertFaceFeatureIntoBigDataEs(JSONObject contentJson) {
		Map<String, Object> esInfoMap = Maps.newHashMap();
		String extendInfo = StringUtil.toString(contentJson.get("USER_DATA"));

		// USER_DATA must hold a JSON object string, and it is parsed before the feature checks
		// below.
		JSONObject extendJson = JSONObject.fromObject(extendInfo);

		if (!contentJson.containsKey("FEATURE_INFO")) {
			return;
		}
		String feature = StringUtil.toString(contentJson.getString("FEATURE_INFO"));

		if (StringUtil.isEmpty(feature)) {
			return;
		}
		esInfoMap.put("INFO_ID", extendJson.get("INFO_ID"));
		esInfoMap.put("JGSK", extendJson.get("JGSK"));
		esInfoMap.put("DEVICE_ID", extendJson.get("DEVICE_ID"));
		esInfoMap.put("FEATURE", feature);

		EsCache.putMap(JSONObject.fromObject(esInfoMap), EsCache.ESTable.FACE_CAPTURE_INFO);
	}
}
