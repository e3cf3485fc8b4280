package com.project.materialmessaging.fragments;

class NavigationDrawerFragment$10$1
  implements Runnable
{
  final NavigationDrawerFragment$10 task;

  NavigationDrawerFragment$10$1(NavigationDrawerFragment$10 task)
  {
    this.task = task;
  }
  
  public void run()
  {
    // This must run while the views are bound, because reset leaves this switch null.
    task.fragment.mHeadsUpNotificationsSwitch.toggle();
  }
}
