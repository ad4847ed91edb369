/*
 * A do-nothing IEyeFiTask that only tracks lifecycle flags: it never has or does work and ignores
 * events and priority, so it always reports WORKSERVICE_STOPPED.
 */
package fi.bralanor.android.services;

import android.content.Context;
import android.content.Intent;

public class TaskSkeleton implements IEyeFiTask {

	public final static String TAG = "TaskSkeleton";
	public final static String TASK_NAME = "TaskSkeleton";
	
	public boolean initialized = false;
	
	private ITaskCallbacks mCallbacks;

	/**
	 * Static, so calling start or stop on any instance changes isStopped for all of them.
	 */
	static boolean mIsRunning = false;
	
	/**
	 * The callbacks are stored, but no method here calls them.
	 */
	public TaskSkeleton(ITaskCallbacks callbacks) {
		super();
		mCallbacks = callbacks;
	}
	
	@Override
	public String getTaskName() {
		return TASK_NAME;
	}

	@Override
	public boolean initialize(Context context) {
		initialized = true;
		return true;
	}
	
	@Override
	public void start() {
		mIsRunning = true;
	}

	@Override
	public void stop() {
		mIsRunning = false;
	}

	@Override
	public void terminate() {
		initialized = false;
	}

	@Override
	public boolean isStopped() {
		return !mIsRunning;
	}

	@Override
	public boolean isWorking() {
		return false;
	}

	@Override
	public boolean haveWork() {
		return false;
	}

	@Override
	public boolean doOneWorkItem() {
		return false;
	}

	@Override
	public boolean doWork() {
		return false;
	}

	@Override
	public int getStatus() {
		return isWorking() ? WORKSERVICE_WORKING : WORKSERVICE_STOPPED;
	}

	@Override
	public void setPriority(int priority) {
		
	}

	@Override
	public void processEvent(Context context, Intent intent) {
		
	}

}
