package com.project.materialmessaging.managers;

/**
 * EventBus event posted by MessageManager when an attachment starts or stops being processed.
 */
public class AttachingStatusChanged {
    public final boolean mIsAttaching;

    public AttachingStatusChanged(boolean isAttaching) {
        mIsAttaching = isAttaching;
    }
}
