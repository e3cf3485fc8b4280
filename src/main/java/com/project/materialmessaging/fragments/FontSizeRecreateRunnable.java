/*
 * Calls recreate on the fragment's mContext when run. FontSizeItemSelectedListener posts it 250 ms
 * after a font size is chosen.
 */
package com.project.materialmessaging.fragments;

class FontSizeRecreateRunnable
  implements Runnable
{
  final FontSizeItemSelectedListener itemListener;

  FontSizeRecreateRunnable(FontSizeItemSelectedListener itemListener)
  {
    this.itemListener = itemListener;
  }
  
  public void run()
  {
    itemListener.task.fragment.mContext.recreate();
  }
}
