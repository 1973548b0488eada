/*
 * Reads and writes record files under a base folder, where each record is a 4-byte big-endian
 * length followed by that many bytes of UTF-8 JSON. The append methods and deleteFile resolve
 * names against tempDir, while getContent opens the path exactly as given. The getFiles variants
 * list tempDir with an optional regex, an excluded name and a cap on the count.
 */
package com.talromex.face.feature.store.memory.cache;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONObject;

public class MessageUtil {

	public String tempDir;
	
	public MessageUtil(String  tempDir) {
		File msgTemp = new File(tempDir);
		if (!msgTemp.exists()) {
			msgTemp.mkdirs();
		}
		// The folder is resolved once here, against the working directory at construction time.
		this.tempDir = msgTemp.getAbsolutePath();
	}
	
	/**
	 * 写文件
	 * 
	 * @param name
	 * @param content
	 * @return 写入前文件长度
	 * @throws Exception
	 */
	public synchronized long appendFile(String name, byte[] content) throws Exception {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(tempDir + File.separator + name, "rw");
			// Seeking to the current length makes each call append. The returned offset is where
			// this record's length prefix starts, for example 0 for the first record in a new
			// file.
			long offset = file.length();
			file.seek(offset);
			file.writeInt(content.length);
			file.write(content);
			return offset;
		} finally {
			try {
				file.close();
			} catch (Exception e) {
			}
		}
	}
	
	public synchronized long appendFile(String name, String content) throws Exception {
		RandomAccessFile file = null;
		try {
			byte[] buff = content.getBytes("UTF-8");
			file = new RandomAccessFile(tempDir + File.separator + name, "rw");
			long offset = file.length();
			file.seek(offset);
			file.writeInt(buff.length);
			file.write(buff);
			return offset;
		} finally {
			try {
				file.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 获取所有内容
	 * @param name
	 * @return 文件中的所有记录
	 * @throws Exception
	 */
	public List<Map<String, Object>> getContent(String name) throws Exception {
		RandomAccessFile file = null;
		List<Map<String, Object>> content = new ArrayList<Map<String, Object>>();
		try {
			file = new RandomAccessFile(name, "r");
			// Reading stops at the first length that is not positive. At end of file each byte
			// read gives -1, so readInt sums to a negative value and ends the loop.
			for (int length = readInt(file); length > 0; length = readInt(file)) {
				byte[] buff = new byte[length];
				file.read(buff);
				content.add(JSONObject.fromObject(new String(buff, "utf-8")));
			}
		}
		finally {
			try {
				file.close();
			} catch (Exception e) {
			}
		}
		return content; 
	}

	/**
	 * 删除文件
	 * 
	 * @param name
	 */
	public boolean deleteFile(String name) {
		File file = new File(tempDir + File.separator + name);
		return file.delete();
	}

	/**
	 * 根据通配获取文件
	 * @param pattern
	 * @param excludeFile
	 */
	public File[] getFiles(final String pattern, final String excludeFile) {
		return getFiles(pattern, excludeFile, 50);
	}
	/**
	 * 根据通配获取文件
	 * @param pattern
	 * @param excludeFile
	 * @param maxSize
	 */
	public File[] getFiles(final String pattern, final String excludeFile, final int maxSize) {
		File directory = new File(tempDir);
		AtomicInteger counter = new AtomicInteger(1);
		File[] files = directory.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				// name.matches needs the whole name to match pattern. The counter allows at most
				// maxSize names, in the order listFiles offers them.
				if (counter.get() <= maxSize && name.matches(pattern) && !name.equals(excludeFile)) {
					counter.addAndGet(1);
					return true;
				} 
				return false;
			}
		});
		return files;
	}
	/**
	 * 获取文件
	 * @param maxSize
	 */
	public File[] getFiles(final int maxSize) {
		File directory = new File(tempDir);
		AtomicInteger counter = new AtomicInteger(1);
		File[] files = directory.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				if (counter.get() <= maxSize) {
					counter.addAndGet(1);
					return true;
				} 
				return false;
			}
		});
		return files;
	}
	
	private int readInt(RandomAccessFile file) {
		try {
			int ch1 = file.read();
			int ch2 = file.read();
			int ch3 = file.read();
			int ch4 = file.read();
			// Combines the four bytes most significant first, matching the
			// RandomAccessFile.writeInt layout that appendFile writes.
			return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		} catch (IOException e) {
			return -1;
		}
	}
}
