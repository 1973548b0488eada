/*
 * Reacts to configuration changes: only the thread_num key restarts the schedule of the registered
 * face/feature/memory service, stopping it, pausing five seconds, then starting it again.
 */
package com.talromex.face.feature.store.memory.conf;

import com.talromex.gwf.runtime.AbstractScheduleTask;
import com.talromex.gwf.runtime.AbstractService;
import com.talromex.gwf.service.ServiceRepository;
import com.talromex.vplus.zk.IConfChangeTrigger;

public class ConfChangeTrigger implements IConfChangeTrigger {

    @Override
    public void trigger(String id) {

        if ("thread_num".equals(id)) {
            AbstractScheduleTask schedule = ((AbstractService) ServiceRepository.getInstance()
                    .get("face/feature/memory")).getSchedule();
            schedule.stop();

            try {
                // An interrupt during the pause is ignored and the schedule still restarts.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }

            schedule.start();
        }
    }

}
