/*
 * Base for handlers that take a list of record maps: handle casts the incoming object and passes
 * it to handleCacheList, while the ES table given at construction is kept for subclasses via
 * getTable.
 */
package com.talromex.face.feature.store.memory.handler.cache;

import com.talromex.face.feature.store.memory.cache.EsCache;
import com.talromex.face.feature.store.memory.handler.IHandler;

import java.util.List;
import java.util.Map;

public abstract class EsCacheHandler implements IHandler{
	
	private EsCache.ESTable table;
	
	public EsCacheHandler(EsCache.ESTable table) {
		this.table = table;
	}
	
	@Override
	public void handle(Object obj) throws Exception {
		List<Map<String, Object>> esDataList = (List<Map<String, Object>>) obj;
		handleCacheList(esDataList);
	}

	public abstract void handleCacheList(List<Map<String, Object>> esDataList) throws Exception;

	public EsCache.ESTable getTable() {
		return table;
	}

}
