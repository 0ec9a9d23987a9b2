package com.quadelia.app;

/**
 * Retry task posted after a failed conversation fetch; it simply refetches the OMT thread.
 */
class UnknownNumberActivity$19$1 implements Runnable
{
  final UnknownNumberActivity$19 parent;

  UnknownNumberActivity$19$1(UnknownNumberActivity$19 parent)
  {
    this.parent = parent;
  }

  public void run()
  {
    this.parent.activity.generateOMTThread();
  }
}
