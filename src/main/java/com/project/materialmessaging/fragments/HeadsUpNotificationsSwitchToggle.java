/*
 * Flips the heads-up notifications switch on the listener's fragment when run, so that switch
 * field must already be bound.
 */
package com.project.materialmessaging.fragments;

class HeadsUpNotificationsSwitchToggle
  implements Runnable
{
  final HeadsUpNotificationsClickListener listener;

  HeadsUpNotificationsSwitchToggle(HeadsUpNotificationsClickListener listener)
  {
    this.listener = listener;
  }
  
  public void run()
  {
    listener.fragment.mHeadsUpNotificationsSwitch.toggle();
  }
}
