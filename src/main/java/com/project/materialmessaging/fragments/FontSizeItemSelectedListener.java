package com.project.materialmessaging.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.WidgetUtils;

class FontSizeItemSelectedListener
  implements AdapterView.OnItemSelectedListener
{
  final FontSizeSpinnerSetup task;

  FontSizeItemSelectedListener(FontSizeSpinnerSetup task)
  {
    this.task = task;
  }
  
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    // The spinner position is used directly as an enum index. The spinner entries must therefore
    // follow FontSize declaration order, and an extra entry would overflow the array.
    Preferences.FontSize fontSize = Preferences.FontSize.values()[position];
    Preferences.sInstance.setFontSize(fontSize);
    // The widget is refreshed after the new size is stored, so it reads the new value.
    WidgetUtils.updateWidget(task.fragment.mContext, true);
    // Recreate the activity shortly after so the new font size takes effect
    task.fragment.mHandler.postDelayed(new FontSizeRecreateRunnable(this), 250L);
  }
  
  public void onNothingSelected(AdapterView<?> parent) {}
}
