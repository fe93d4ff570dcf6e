package com.zaltator.android.appstore.behavior;

/**
 * Carries no payload beyond the base type and time; it is stored under type -1.
 */
public class LaunchBehavior extends BehaviorRecord
{
  public LaunchBehavior()
  {
    super(-1);
  }
}
