/*
 * Attaches a FontSizeItemSelectedListener to the drawer fragment's font size spinner when run, and
 * does nothing while that spinner field is null.
 */
package com.project.materialmessaging.fragments;

class FontSizeSpinnerSetup
  implements Runnable
{
  final NavigationDrawerFragment fragment;

  FontSizeSpinnerSetup(NavigationDrawerFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void run()
  {
    if (fragment.mFontSizeSpinner != null) {
      fragment.mFontSizeSpinner.setOnItemSelectedListener(new FontSizeItemSelectedListener(this));
    }
  }
}
