/*
 * Contract between a background job and the GUI that watches it: the job thread reports progress
 * and completion, and the GUI drives start, interrupt and destroy.
 */
package com.caltator.woodphone.patrol.map;

import com.caltator.woodphone.patrol.util.VGException;

public interface IVGJobInspector {
	public void setProgressInJobThread(final Integer progress);

	public void setJobThread(Thread thread);
	public Thread getJobThread();
	public int getStatus();
	public void setStatus(int status);
	public void interruptJobThread();
	public boolean isInterrupted();
	public void start() throws VGException;
	public void finished(int jobResult);
	public void destroy();
	public void showProgressInGUI();
}
