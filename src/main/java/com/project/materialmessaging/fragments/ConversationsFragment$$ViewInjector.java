/*
 * Binds the conversation screen's views into a ConversationsFragment and releases them again.
 * inject looks up each resource id through the finder against the source view and casts the result
 * into the matching field. reset sets the same seven fields back to null, so the fragment keeps no
 * views once its view is torn down.
 */
package com.project.materialmessaging.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class ConversationsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.project.materialmessaging.fragments.ConversationsFragment target, Object source) {
    View view;
    target.mList = (RecyclerView) finder.findRequiredView(source, com.project.materialmessaging.R.id.list, "field 'mList'");
    target.mSearchList = (RecyclerView) finder.findRequiredView(source, com.project.materialmessaging.R.id.search_list, "field 'mSearchList'");
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) finder.findRequiredView(source, com.project.materialmessaging.R.id.pull_to_refresh_container, "field 'mSwipeRefreshLayout'");
    target.mSearchListContainer = (FrameLayout) finder.findRequiredView(source, com.project.materialmessaging.R.id.search_container, "field 'mSearchListContainer'");
    target.mSearchListBackground = (ImageView) finder.findRequiredView(source, com.project.materialmessaging.R.id.search_background, "field 'mSearchListBackground'");
    // Both fields get the single add_new_message view, so they always refer to the same
    // FrameLayout. The message text names both fields in the error raised when that view is
    // missing.
    view = finder.findRequiredView(source, com.project.materialmessaging.R.id.add_new_message, "field 'mAddNewMessage' and field 'mAddNewMessageContainer'");
    target.mAddNewMessage = (FrameLayout) view;
    target.mAddNewMessageContainer = (FrameLayout) view;
  }

  public static void reset(com.project.materialmessaging.fragments.ConversationsFragment target) {
    target.mList = null;
    target.mSearchList = null;
    target.mSwipeRefreshLayout = null;
    target.mSearchListContainer = null;
    target.mSearchListBackground = null;
    target.mAddNewMessage = null;
    target.mAddNewMessageContainer = null;
  }
}
