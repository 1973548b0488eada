/*
 * Buffers records bound for Elasticsearch tables as length-prefixed JSON files on disk, then hands
 * whole files to a handler. putMap appends each record to a per-second file in the table's folder
 * under ./msgTempDir/memory_es. handleCacheFiles lists up to a requested number of files, passes
 * each file's records to the handler, then deletes, keeps or renames the file depending on the
 * outcome. Writers and the lister share the messageUtil lock and curFileName, so the file still
 * being written is skipped.
 */
package com.talromex.face.feature.store.memory.cache;

import com.talromex.eap.index.SearchEngineException;
import com.talromex.eap.util.DateUtil;
import com.talromex.face.feature.store.memory.comon.log.Logs;
import com.talromex.face.feature.store.memory.handler.IHandler;
import com.talromex.face.feature.store.memory.handler.cache.EsCacheHandler;
import com.talromex.vplus.collect.core.log.VplusLogger;
import com.talromex.vplus.collect.core.util.CommonUtil;
import com.talromex.vplus.collect.core.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class EsCache {
	// 缓存到磁盘目录
	private static final String CACHE_FILE_FOLD = "." + File.separator + "msgTempDir" + File.separator + "memory_es";
	private static final String CACHE_FILE_NAME_SUFFIX = ".tmp";
	private static final String FILE_PATTERN = "yyyyMMddHHmmssSSS";
	static Logger errorLog = CommonUtil.getLog("esCache-error");

	private static MessageUtil messageUtil = new MessageUtil(CACHE_FILE_FOLD);
	private static String curFileName;

	static {
		// The table folders are created once, when the class loads, because appendFile opens files
		// inside them but does not create directories.
		makeTempDirs();
	}

	public enum ESTable {
		DRIVER_FACE_INFO("DRIVER_FACE_INFO"),
		NON_MOTOR_DRIVER_FACE_INFO("NON_MOTOR_DRIVER_FACE_INFO"),
		DRIVER_DETECT_INFO("DRIVER_DETECT_INFO"),
		FACE_CAPTURE_INFO("FACE_CAPTURE_INFO");
		private String tableName;
		ESTable(String tableName)  {
			this.tableName = tableName;
		}
		public String getTableName() {
			return tableName;
		}
	}
	/**
	 * 创建目录
	 */
	private static void makeTempDirs() {
		for (ESTable table : ESTable.values()) {
			File msgTemp = new File(CACHE_FILE_FOLD + File.separator + table.getTableName());
			if (!msgTemp.exists()) {
				msgTemp.mkdirs();
			}
		}
	}

	/**
	 * @param handler elasticsearch表对应的处理类
	 * @param handleFileNum 处理的文件数
	 * @return 实际读取的文件数
	 * @throws Exception 
	 */
	public static synchronized int handleCacheFiles(EsCacheHandler handler, int handleFileNum) throws Exception {
		int handleNum = 0;
		File[] files = getCacheFilesByNum(handler.getTable(), handleFileNum);
		// listFiles gives null when the folder cannot be read, and that case counts as zero files
		// handled.
		if (null != files) {
			handleCacheFiles(handler, files);
			handleNum = files.length;
		}
		return handleNum;
	}



	/**
	 * 将数据放入文件缓存
	 * 
	 * @param map
	 * @param table
	 */
	public static void putMap(Map<String, Object> map, ESTable table) {
		try {
			// The name is taken and the record appended under the lock that getCacheFilesByNum
			// lists under, so curFileName never goes back and no listed file is appended to.
			synchronized (messageUtil) {
				String dateStr = DateUtil.dateToString(new Date(), FILE_PATTERN);
				// Dropping the three millisecond digits leaves a name precise to the second, so
				// all records put within one second share one file.
				dateStr = dateStr.substring(0, dateStr.length() - 3);
				curFileName = dateStr + CACHE_FILE_NAME_SUFFIX;
				String filePath = table.getTableName() + File.separator + curFileName;
				messageUtil.appendFile(filePath, JSONObject.fromObject(map).toString().getBytes("UTF-8"));
			}
		} catch (Exception e) {
			errorLog.error("Cache ->put one data into cache cause error" + map, e);
		}
	}

	private static File[] getCacheFilesByNum(ESTable table , int handleFileNum) {
		// 取出要处理的缓存文件，排除当前正在写入的文件
		File directory = new File(CACHE_FILE_FOLD + File.separator + table.getTableName());
		synchronized (messageUtil) {
			String excludeFile = curFileName;
			// The counter starts at 1 and goes up on each accepted name. With handleFileNum 3,
			// names are taken at counts 1, 2 and 3 and refused from 4 on, giving at most
			// handleFileNum files. Names renamed to end in .tmperror fail the anchored suffix
			// match.
			AtomicInteger counter = new AtomicInteger(1);
			File[] files = directory.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (counter.get() <= handleFileNum && name.matches(".*" + CACHE_FILE_NAME_SUFFIX + "$") && !name.equals(excludeFile)) {
						counter.addAndGet(1);
						return true;
					}
					return false;
				}
			});
			return files;
		}
	}

	private static void handleCacheFiles(IHandler handler, File[] files) throws Exception {
		for (File file : files) {
			String fileName = file.getPath();
			List<Map<String, Object>> fileContent = messageUtil.getContent(fileName);
			try {
				handler.handle(fileContent);
				FileUtil.deleteFile(fileName);
			} catch (SearchEngineException elasticException) {
				Logs.commonLog.error(elasticException, elasticException);
				errorLog.error("handle cache file:\"" + file.getName() + "\" cause error");
				VplusLogger.errorLogger.error("elasticsearch写入失败！请检查服务状态。");
			} catch (Exception e) {
				// Any other failure renames the file to end in .tmperror, which keeps it out of
				// future listings.
				FileUtil.renameFile(fileName, CACHE_FILE_NAME_SUFFIX, CACHE_FILE_NAME_SUFFIX + "error");
				Logs.commonLog.error(e, e);
				errorLog.error("handle cache file:\"" + file.getName() + "\" cause error");
			}
		}
	}
}
