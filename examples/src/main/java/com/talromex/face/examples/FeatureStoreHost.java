/*
 * Hosts the feature store: builds a service around a FeatureStoreScheduler under Constants.URI,
 * registers it in ServiceRepository, starts the schedule and stops it from a shutdown hook.
 */
package com.talromex.face.examples;

import com.talromex.face.feature.store.memory.comon.constant.Constants;
import com.talromex.face.feature.store.memory.schedule.FeatureStoreScheduler;
import com.talromex.gwf.runtime.AbstractService;
import com.talromex.gwf.service.ServiceRepository;

/**
 * 平台运行时托管服务的示例：创建 face/feature/memory 服务并启动其调度，退出时停止
 */
public class FeatureStoreHost {

    public static void main(String[] args) throws InterruptedException {
        FeatureStoreScheduler scheduler = new FeatureStoreScheduler();
        AbstractService service = new AbstractService(Constants.URI, scheduler) {
        };
        // The interval comes from the system property interval, or 1000 when that property is
        // unset.
        scheduler.setInterval(Long.getLong("interval", 1000L));
        scheduler.setService(service);
        ServiceRepository.getInstance().put(Constants.URI, service);
        scheduler.start();
        Runtime.getRuntime().addShutdownHook(new Thread(scheduler::stop));
        // 运行时常驻，直到进程被停止
        Thread.currentThread().join();
    }
}
