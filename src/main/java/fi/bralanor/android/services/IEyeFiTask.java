/*
 * Contract for the background tasks: lifecycle calls, work queries, status and event handling.
 * getStatus in the implementations shown returns values matching these WORKSERVICE constants.
 */
package fi.bralanor.android.services;

import android.content.Context;
import android.content.Intent;

public interface IEyeFiTask {

	public final static int WORKSERVICE_STOPPED = 0;
	public final static int WORKSERVICE_WORKING = 1;
	public final static int WORKSERVICE_ERRORED = 2;
	
	String getTaskName();
	boolean initialize(Context context);
	public void start();
	public void stop();
	public void terminate();
	boolean isStopped();
	boolean isWorking();
	boolean haveWork();
	boolean doOneWorkItem();
	boolean doWork();
	int getStatus();
	void setPriority(int priority);
	public void processEvent(Context context, Intent intent);

}
