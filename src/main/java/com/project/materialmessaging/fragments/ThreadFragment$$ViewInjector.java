/*
 * Binds the ThreadFragment view fields to a layout source and clears them again. inject looks up
 * each required view by its numeric resource id through the ButterKnife finder and casts it to the
 * field's widget type. reset sets the same fields back to null, which is why code such as the
 * attach switcher runnables checks for null.
 */
package com.project.materialmessaging.fragments;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

public class ThreadFragment$$ViewInjector {
  /**
   * findRequiredView throws when an id is missing from the source, so every listed view must exist
   * in the layout; the quoted field name appears in that error message.
   */
  public static void inject(ButterKnife.Finder finder, final ThreadFragment target, Object source) {
    target.mList = (RecyclerView) finder.findRequiredView(source, 2131820837, "field 'mList'");
    target.mMmsImagePreview = (ImageView) finder.findRequiredView(source, 2131820845, "field 'mMmsImagePreview'");
    target.mMmsImagePreviewContainer = (LinearLayout) finder.findRequiredView(source, 2131820842, "field 'mMmsImagePreviewContainer'");
    target.mEditor = (EditText) finder.findRequiredView(source, 2131820847, "field 'mEditor'");
    target.mEditorContainer = (LinearLayout) finder.findRequiredView(source, 2131820838, "field 'mEditorContainer'");
    target.mAttachMms = (ImageView) finder.findRequiredView(source, 2131820840, "field 'mAttachMms'");
    target.mSend = (ImageView) finder.findRequiredView(source, 2131820849, "field 'mSend'");
    target.mRemoveAttachment = (ImageView) finder.findRequiredView(source, 2131820843, "field 'mRemoveAttachment'");
    target.mRotateAttachment = (ImageView) finder.findRequiredView(source, 2131820844, "field 'mRotateAttachment'");
    target.mGroupContacts = (RecyclerView) finder.findRequiredView(source, 2131820852, "field 'mGroupContacts'");
    target.mGroupContactsContainer = (FrameLayout) finder.findRequiredView(source, 2131820851, "field 'mGroupContactsContainer'");
    target.mSendSwitcher = (ViewSwitcher) finder.findRequiredView(source, 2131820848, "field 'mSendSwitcher'");
    // The separator is kept as a plain View, so no cast is applied.
    target.mMessageSeparator = finder.findRequiredView(source, 2131820811, "field 'mMessageSeparator'");
    target.mAttachSwitcher = (ViewSwitcher) finder.findRequiredView(source, 2131820839, "field 'mAttachSwitcher'");
    target.mSendProgressBar = (ProgressBar) finder.findRequiredView(source, 2131820850, "field 'mSendProgressBar'");
    target.mAttachProgressBar = (ProgressBar) finder.findRequiredView(source, 2131820841, "field 'mAttachProgressBar'");
    target.mThreadBackground = (ImageView) finder.findRequiredView(source, 2131820836, "field 'mThreadBackground'");
  }

  /**
   * Clears every field that inject sets, so the fragment holds no views once its view is gone; any
   * field added to inject needs a matching line here.
   */
  public static void reset(ThreadFragment target) {
    target.mList = null;
    target.mMmsImagePreview = null;
    target.mMmsImagePreviewContainer = null;
    target.mEditor = null;
    target.mEditorContainer = null;
    target.mAttachMms = null;
    target.mSend = null;
    target.mRemoveAttachment = null;
    target.mRotateAttachment = null;
    target.mGroupContacts = null;
    target.mGroupContactsContainer = null;
    target.mSendSwitcher = null;
    target.mMessageSeparator = null;
    target.mAttachSwitcher = null;
    target.mSendProgressBar = null;
    target.mAttachProgressBar = null;
    target.mThreadBackground = null;
  }
}
