package com.quadelia.app;

/**
 * Retries loading the OMT conversation after a network failure.
 */
class AdHocSendingActivity$22$1 implements Runnable {
	final AdHocSendingActivity$22 parent;
	AdHocSendingActivity$22$1(AdHocSendingActivity$22 parent)
	{
		this.parent = parent;
	}
	public void run()
	{
		parent.activity.generateOMTThread();
	}
}
