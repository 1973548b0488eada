/*
 * Holds jobs in a static map keyed by description; the scheduler registers its ES loader here,
 * sets the interval, then starts all, and stop removes them.
 */
package com.talromex.face.feature.store.memory.job;

import com.talromex.face.feature.store.memory.handler.IHandler;
import com.talromex.face.feature.store.memory.handler.cache.EsCacheHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/***
 * job管理类
 */
public class JobManager {
	public enum JobType {
		ES_LOADER("es_loader");

		private String jobType;

		JobType(String jobType) {
			this.jobType = jobType;

		}

		public String getType() {
			return jobType;

		}
	}

	private JobManager() {
	}

	private static Map<String, AbstractJob> jobList = new ConcurrentHashMap<String, AbstractJob>();

	public static void addJob(IHandler handler, String jobDesc) {
		addJob(handler, jobDesc, JobType.ES_LOADER);

	}

	public static void addJob(IHandler handler, String jobDesc, JobType jobType) {
		// A description already registered is ignored, and only ES_LOADER creates a job, so the
		// handler must be an EsCacheHandler or the cast fails.
		if (!jobList.containsKey(jobDesc)) {
			if (jobType != JobType.ES_LOADER) {
				return;
			}
			jobList.put(jobDesc, new BatchESLoaderJob(jobDesc, (EsCacheHandler) handler));
		}
	}

	/***
	 * 设置所有job的执行间隔
	 * 
	 * @param interval
	 */
	public static void setJobInterval(long interval) {
		// Affects only jobs already added; a job added later keeps the default interval.
		Set<String> keys = jobList.keySet();
		for (String jobDesc : keys) {
			AbstractJob job = jobList.get(jobDesc);
			job.setInterval(interval);
		}
	}

	public static void startAllJob() {
		Set<String> keys = jobList.keySet();
		for (String jobDesc : keys) {
			AbstractJob job = jobList.get(jobDesc);
			// A Thread can be started once, so a second call for the same job throws
			// IllegalThreadStateException.
			job.start();
		}
	}

	public static void stopAllJob() {
		Set<String> keys = jobList.keySet();
		for (String jobDesc : keys) {
			AbstractJob job = jobList.get(jobDesc);
			// Each stop may block up to 2000 ms, one job after another.
			job.stopJob();
		}
	}

	public static void removeJob(String jobDesc) {
		Set<String> keys = jobList.keySet();
		for (String key : keys) {
			if (key.equals(jobDesc)) {
				AbstractJob job = jobList.get(jobDesc);
				job.stopJob();
				jobList.remove(jobDesc);
			}
		}
	}

	public static void removeAllJob() {
		stopAllJob();
		jobList.clear();
	}
}
