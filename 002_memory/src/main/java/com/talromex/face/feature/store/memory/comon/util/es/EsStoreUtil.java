/*
 * Bulk-writes lists of records into an Elasticsearch index. Each record keeps only the chosen keys
 * and uses one key's value as its document id. filterMapKey picks the fields, which become a JSON
 * source, and requests are sent with a ten-second timeout. Any failure is logged and rethrown as
 * SearchEngineException.
 */
package com.talromex.face.feature.store.memory.comon.util.es;

import com.talromex.eap.index.SearchEngineException;
import com.talromex.face.feature.store.memory.comon.log.Logs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class EsStoreUtil {
	
	/**
	 * Lists longer than this are sent in chunks of this size; shorter or equal lists go in one
	 * request.
	 */
	private static final int BATCH_COMMIT_SIZE = 500;
	private static final TimeValue TIMEOUT_BAT = TimeValue.timeValueMillis(10000);
	
	public static void indexAll(TransportClient client, String indiceName, String table, String[] dstKeys,
			List<Map<String, Object>> esDatas, String pkKeyFieldName) throws SearchEngineException {
		long i = 0;
		try {
			BulkRequestBuilder request = client.prepareBulk();
			boolean gtBatchSize = esDatas.size() > BATCH_COMMIT_SIZE;
			for (Map<String, Object> esData : esDatas) {
				Map<String, Object> values = filterMapKey(dstKeys, esData);
				XContentBuilder builder = XContentFactory.jsonBuilder();
				builder.startObject();
				for (Map.Entry<String, Object> entry : values.entrySet()) {
					builder.field(entry.getKey(), entry.getValue());
				}
				builder.endObject();
				IndexRequestBuilder index = client
						.prepareIndex(indiceName, table).setSource(builder)
						.setId(esData.get(pkKeyFieldName).toString());
				request.add(index);
				// With 1200 records, i+1 hits 500, 1000 and then 1200, giving requests of 500, 500
				// and 200; a fresh builder follows each so sent requests are not resent.
				if (gtBatchSize && ((i + 1) % BATCH_COMMIT_SIZE == 0 || (i + 1) == esDatas.size())) {
					BulkResponse response = request.setTimeout(TIMEOUT_BAT).execute().actionGet();
					if (response.hasFailures()) {
						throw new SearchEngineException(response.buildFailureMessage());
					}
					request = client.prepareBulk();
				}
				i++;
			}
			// Covers lists of at most 500, including exactly 500, which the loop never sends.
			if (!gtBatchSize) {
				BulkResponse response = request.setTimeout(TIMEOUT_BAT).execute().actionGet();
				if (response.hasFailures()) {
					throw new SearchEngineException(response.buildFailureMessage());
				}
			}
		} catch (Exception e) {
			// Also catches the SearchEngineException thrown above, so its message is wrapped
			// again; chunks already sent stay written.
			Logs.errorLog.error("EsStoreUtil.indexAll处理异常", e);
			throw new SearchEngineException("批量创建文档索引失败：" + e);
		}
	}
	
	/**
	 * Keys absent from src still appear with a null value, so every document carries all dstKeys.
	 */
	private static Map<String, Object> filterMapKey(String[] dstKeys, Map<String, Object> src){
		Map<String, Object> ret = new HashMap<>();
		for(String key : dstKeys){
			ret.put(key, src.get(key));
		}
		return ret;
	}
	
}
