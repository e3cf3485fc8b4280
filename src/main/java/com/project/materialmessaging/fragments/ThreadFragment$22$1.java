package com.project.materialmessaging.fragments;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item clicks of the attachment popup built by ThreadFragment$22. The chosen action runs through
 * ThreadFragment$22$1$1, posted to the fragment's main-thread handler so the click finishes first.
 */
class ThreadFragment$22$1 implements AdapterView.OnItemClickListener {

    final ThreadFragment$22 resultListener;

    ThreadFragment$22$1(ThreadFragment$22 resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        resultListener.fragment.mHandler.post(new ThreadFragment$22$1$1(this, position));
    }
}
