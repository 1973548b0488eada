/*
 * Runs a task repeatedly on its own thread: run calls runOnceJob in a loop, waiting out the rest
 * of each interval on stopJobWaiting, until stopJob sets STOPING; run then marks FINISHED and
 * notifies the waiting stopJob.
 */
package com.talromex.face.feature.store.memory.job;

import com.talromex.face.feature.store.memory.comon.log.Logs;

public abstract class AbstractJob extends Thread {

	private enum State {
		CREATED, RUNNING, STOPING, FINISHED, FAILED
	};

	private static Long SLEEP_TIME = 1000L;

	protected State currentState = State.CREATED;

	protected String jobDesc;

	protected Object stopJobWaiting = new Object();

	private Long interval;

	/**
	 * 构造一个JOB
	 * 
	 * @param jobDesc job描述
	 */
	public AbstractJob(String jobDesc) {
		this.jobDesc = jobDesc;
	}

	public State currentState() {
		return currentState;
	}

	/**
	 * Returns on run's notify or after 2000 ms; it does not wake the loop, so a long interval can
	 * outlast this wait.
	 */
	public void stopJob() {
		currentState = State.STOPING;
		try {
			synchronized (stopJobWaiting) {
				stopJobWaiting.wait(2000);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 
	 * @return 本次执行耗时（毫秒）
	 */
	public abstract long runOnceJob();

	@Override
	public void run() {
		// A stopJob called before this thread began is kept, and the loop is not entered.
		if (currentState != State.STOPING) {
			currentState = State.RUNNING;
		}
		try {
			synchronized (stopJobWaiting) {
				while (currentState() != State.STOPING) {
					long useTime = runOnceJob();
					sleeping(useTime);
				}
				currentState = State.FINISHED;
				stopJobWaiting.notify();
			}
		} catch (Exception e) {
			Logs.commonLog.error(jobDesc, e);
			currentState = State.FAILED;
		}
	}

	/**
	 * With the default 1000 ms and a 300 ms pass it waits 700 ms; a pass at or over the interval
	 * loops at once.
	 */
	private void sleeping(long useTime) {
		try {
			if (useTime < getIntervalTime()) {
				stopJobWaiting.wait(getIntervalTime() - useTime);
			}
		} catch (Exception e) {
			Logs.commonLog.error(jobDesc, e);
		}
	}

	public Long getIntervalTime() {
		return null == interval ? SLEEP_TIME : interval;
	}

	public void setInterval(Long interval) {
		this.interval = interval;
	}
}
