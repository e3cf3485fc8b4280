package com.project.materialmessaging.fragments;

class HeadsUpNotificationsSwitchToggle
  implements Runnable
{
  final HeadsUpNotificationsClickListener task;

  HeadsUpNotificationsSwitchToggle(HeadsUpNotificationsClickListener task)
  {
    this.task = task;
  }
  
  public void run()
  {
    // This must run while the views are bound, because reset leaves this switch null.
    task.fragment.mHeadsUpNotificationsSwitch.toggle();
  }
}
