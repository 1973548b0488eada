/*
 * Maps a device id to its integer device id, read from the V_VPLUS_DEVICE_INFO view through one
 * shared instance. Each lookup first reloads the whole view when the last full load is over an
 * hour old. It then falls back to a single-row query for an id the map lacks, and caches any row
 * it finds. Both kinds of load run under the same SYNC_OBJ lock.
 */
package com.talromex.face.feature.store.memory.cache;

import com.talromex.eap.util.StringUtil;
import com.talromex.face.feature.store.memory.comon.log.Logs;
import com.talromex.gwf.service.jdbc.EAPDataSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

public class DeviceCache {
	private JdbcTemplate jdbc = new JdbcTemplate(new EAPDataSource("videoweb"));
	private static final DeviceCache instance = new DeviceCache();
	public static DeviceCache getInstance() {
		return instance;
	}
	private DeviceCache() {
		
	}
	private Map<String, Map<String, Object>> deviceCaches = new ConcurrentHashMap<String, Map<String, Object>>();
	private long lastUpdateTime = 0;
	/**
	 * 60*60*1000 ms is one hour; because lastUpdateTime starts at 0, the first lookup always
	 * triggers a full load.
	 */
	private static final int expiredTime = 60*60*1000;
	private byte[] SYNC_OBJ = new byte[0];
	
	private boolean isExpired() {
		return System.currentTimeMillis() - lastUpdateTime > expiredTime;
	}
	
	
	public String getDeviceIdInt(String deviceId) {
		refreshCacheWhileExpired();
		// One read of the map: a reload may clear it between a containsKey and a later get.
		Map<String, Object> devInfo = deviceCaches.get(deviceId);
		if(devInfo == null) {
			synchronized (SYNC_OBJ) {
				if (!loadDevice(deviceId)) {
					Logs.errorLog.error("DeviceCache.getDeviceIdInt 查询数据库查询不到该设备的信息，deviceId=" + deviceId);
					// Nothing is cached when the query finds no row, so the next lookup for this
					// id queries the database again.
					return null;
				}
				devInfo = deviceCaches.get(deviceId);
			}
		}
		return StringUtil.toString(devInfo.get("DEVICE_ID_INT"));
	}

	/**
	 * 检查缓存是否超时，超时则重新加载所有设备
	 */
	private void refreshCacheWhileExpired() {
		if(!isExpired()) {
			return;
		}
		synchronized (SYNC_OBJ) {
			loadAllDeviceCache();
		}
	}
	
	/**
	 * 根据deviceId从数据库中查询对应的设备信息
	 */
	private boolean loadDevice(String deviceId) {
		String sql = "select DEVICE_ID_INT from V_VPLUS_DEVICE_INFO  where DEVICE_TYPE=194 and DEVICE_ID = ?";
		List<Map<String, Object>> devices = jdbc.queryForList(sql, new Object[] { deviceId });
		if (devices.size() == 0) {
			return false;
		}
		// Only the first row is kept, and it holds only DEVICE_ID_INT, which is the one column
		// getDeviceIdInt reads.
		deviceCaches.put(deviceId, devices.get(0));
		return true;
	}
	
	/**
	 * 加载所有设备
	 */
	private void loadAllDeviceCache() {
		String sql = "select DEVICE_ID ,DEVICE_ID_INT from V_VPLUS_DEVICE_INFO  where DEVICE_TYPE=194";
		List<Map<String, Object>> devices = jdbc.queryForList(sql);
		Logs.commonLog.debug("DeviceCache.loadAllDeviceCache 加载缓存成功，结果如下：" + devices);
		// The query runs before the clear, so a failing query leaves the old entries and the old
		// lastUpdateTime in place and the next lookup retries. Clearing before refilling drops
		// devices no longer in the view.
		this.deviceCaches.clear();
		for (Map<String, Object> dev : devices) {
			String deviceId = StringUtil.toString(dev.get("DEVICE_ID"));
			deviceCaches.put(deviceId, dev);
		}
		this.lastUpdateTime = System.currentTimeMillis();
	}
}
