package com.project.materialmessaging.classes;

/**
 * EventBus event posted by Messager when back is pressed. mSwipeForce is set when the back comes
 * from swiping the thread page away, which closes the thread even if it wants to override back.
 */
public class OnBackPressed {
    public boolean mSwipeForce;
}
