package com.project.materialmessaging.fragments;

class NavigationDrawerFragment$1$1$1
  implements Runnable
{
  final NavigationDrawerFragment$1$1 itemListener;

  NavigationDrawerFragment$1$1$1(NavigationDrawerFragment$1$1 itemListener)
  {
    this.itemListener = itemListener;
  }
  
  public void run()
  {
    // Rebuilds the activity so its views pick up the newly saved font size.
    itemListener.task.fragment.mContext.recreate();
  }
}
