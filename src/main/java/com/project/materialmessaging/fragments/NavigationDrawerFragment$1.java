package com.project.materialmessaging.fragments;

class NavigationDrawerFragment$1
  implements Runnable
{
  final NavigationDrawerFragment fragment;

  NavigationDrawerFragment$1(NavigationDrawerFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void run()
  {
    // Skips wiring when the views are not bound yet or were cleared by reset.
    if (fragment.mFontSizeSpinner != null) {
      fragment.mFontSizeSpinner.setOnItemSelectedListener(new NavigationDrawerFragment$1$1(this));
    }
  }
}
