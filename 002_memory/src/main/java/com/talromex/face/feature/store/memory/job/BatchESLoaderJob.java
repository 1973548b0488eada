/*
 * Drains EsCache cache files through an EsCacheHandler, at most 10 per pass, as an AbstractJob
 * loop.
 */
package com.talromex.face.feature.store.memory.job;

import com.talromex.face.feature.store.memory.cache.EsCache;
import com.talromex.face.feature.store.memory.comon.log.Logs;
import com.talromex.face.feature.store.memory.handler.cache.EsCacheHandler;

public class BatchESLoaderJob extends AbstractJob {

	private static final int HANDLE_FILE_NUM = 10;

	protected EsCacheHandler handler;

	public BatchESLoaderJob(String jobDesc, EsCacheHandler handler) {
		super(jobDesc);
		this.handler = handler;
	}

	@Override
	public long runOnceJob() {
		long useTime = 0;
		try {
			long startMillis = System.currentTimeMillis();
			int handleNum = EsCache.handleCacheFiles(handler, HANDLE_FILE_NUM);
			// Time is reported only when files were handled; otherwise 0 makes the loop wait the
			// full interval.
			if (handleNum > 0) {
				useTime = System.currentTimeMillis() - startMillis;
			}
			Logs.commonLog.debug(jobDesc + " -> handle " + handleNum + " CacheFile use time = " + useTime);
		} catch (Exception e) {
			Logs.commonLog.error(jobDesc + " cause error :" + e.getMessage(), e);
		}

		return useTime;
	}
}
