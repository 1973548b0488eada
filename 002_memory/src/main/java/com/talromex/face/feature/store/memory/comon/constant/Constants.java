/*
 * Holds fixed strings shared by the module: its name, a consumer group and topic, table and index
 * names, charset names, request and response queue names with their keys, a time pattern,
 * statistics key prefixes, a data source code and a URI path.
 */
package com.talromex.face.feature.store.memory.comon.constant;

public class Constants {
	
	public final static String MODULE_NAME = "gwf-face-feature-store-memory";
	
	public static final String kafkaGroup = "pci_feature_extract_memory_es";
	
	public static final String faceTopic = "QUEUE_VPLUS_FACE_CAPTURE_INFO";
	
	public static final String faceFeatureTable = "FACE_INFO";
	
	public static final String faceFeatureIndice = "face_indice";
	
	public static final String DEFAULT_CHARSET = "UTF-8";
	
	public static final String GB2312_CHARSET = "GB2312";
	
	public static final String REQ_QUEUE = "Q_REQ_MESSAGE";
	
	public static final String RESP_QUEUE = "Q_RESP_MESSAGE";
	
	public static final String QUEUE_KEY = "ObjName=req_feature_extract";
	
	public static final String TARGET_KEY = "ObjName=resp_feature_extract";
	
	/**
	 * A SimpleDateFormat-style pattern for a 24-hour timestamp to the second.
	 */
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static final String statisticsKeyPre_featureResp = "pci_feature_resp_";
	
	public static final String statisticsKeyPre_featureReq = "pci_feature_req_";
	
	public static final String STRUCT_DATA_SRC = "3";
	
	public static final String URI = "face/feature/memory";

}
