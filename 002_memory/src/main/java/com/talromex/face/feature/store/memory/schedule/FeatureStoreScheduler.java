/*
 * Starts the face-feature ES loader job and a Kafka consumer on Q_RESP_MESSAGE, with
 * FeatureRespHandler as its handler, and tears both down on stop. The job drains EsCache through
 * FaceFeatureEsStoreHandler on the task's interval.
 */
package com.talromex.face.feature.store.memory.schedule;

import com.talromex.eap.EAP;
import com.talromex.face.feature.store.memory.cache.EsCache;
import com.talromex.face.feature.store.memory.conf.ConfigFactory;
import com.talromex.face.feature.store.memory.handler.FeatureRespHandler;
import com.talromex.face.feature.store.memory.handler.cache.FaceFeatureEsStoreHandler;
import com.talromex.face.feature.store.memory.job.JobManager;
import com.talromex.gwf.runtime.AbstractScheduleTask;
import com.talromex.vplus.collect.core.util.ListenerCallerUtil;
import com.talromex.vplus.collect.core.util.StatusCode;
import com.talromex.vplus.store.core.util.KafkaUtil;

/**
 * 人脸提取注册
 */
public class FeatureStoreScheduler extends AbstractScheduleTask {

	@Override
	public void start() {
		try {
			JobManager.addJob(new FaceFeatureEsStoreHandler(EsCache.ESTable.FACE_CAPTURE_INFO), "人脸抓拍特征(大数据ES)");
			JobManager.setJobInterval(this.interval);
			JobManager.startAllJob();
		} catch (Exception e) {
			// A job setup failure is only logged, so the Kafka consumer is still created.
			service.getLog().error("创建定时器失败", e);
		}

		FeatureRespHandler resultHandler = new FeatureRespHandler();
		// thread_num defaults to 8; a value that is not an integer throws here, outside both try
		// blocks.
		int threadNum = Integer.valueOf(ConfigFactory.getConfigByKey("thread_num", "8"));
		try {
			EAP.kafka.createConsumer("Q_RESP_MESSAGE", "pci_feature_extract_memory_es", threadNum, resultHandler);
			service.getLog().debug(
					"FeatureScheduler.start 成功创建kafka消费者 topic:Q_RESP_MESSAGE , groupid : pci_feature_extract_memory_es");
		} catch (Exception e) {
			// On failure the same topic, group, thread count and handler go to
			// KafkaUtil.restartConsumer.
			KafkaUtil.restartConsumer("Q_RESP_MESSAGE", "pci_feature_extract_memory_es", threadNum, 30000L, service,
					resultHandler);
		}

	}

	@Override
	public void stop() {
		// Stopping jobs first can block up to 2000 ms per job before the consumer is removed.
		JobManager.removeAllJob();
		service.getLog().debug("FeatureScheduler.stop 移除kafka消费者");
		ListenerCallerUtil.callStatus(this.service, StatusCode.SHUTDOWN, "停止车辆特征提取注册任务", 0, 0L, "车辆人脸特征提取任务");
		EAP.kafka.removeConsumer("Q_RESP_MESSAGE", "pci_feature_extract_memory_es");
	}

}
