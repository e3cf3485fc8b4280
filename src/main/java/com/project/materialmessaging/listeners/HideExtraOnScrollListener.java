/*
 * Slides two views out of the way while a RecyclerView scrolls and brings them back, with opposite
 * direction rules for the conversations list and for a thread. onScrolled turns the change in
 * first visible position into a direction. processExtrasOutside then picks hide or show, and it
 * forces the views back when the list sits at an edge. The mHidden flag is shared by the hide and
 * show paths so repeated calls don't restart animations, and save, restore and updateState carry
 * it across recreation.
 */
package com.project.materialmessaging.listeners;

import android.animation.ObjectAnimator;
import android.database.StaleDataException;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.classes.DecelerateInterpolator;
import com.project.materialmessaging.managers.SquareManager;
import com.project.materialmessaging.utils.ResourceUtils;
import com.project.materialmessaging.utils.ViewUtils;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class HideExtraOnScrollListener extends RecyclerView.OnScrollListener {

    public enum Experience { ConversationsList, Thread }

    enum Direction { UP, DOWN, NEUTRAL }

    /**
     * When true, onScrolled does nothing, so neither the direction nor mLastFirstVisibleItem moves
     * until it is cleared.
     */
    public boolean skipStateChangeRequests;
    public int mScrollState;
    private Messager activity;
    private Experience experience;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * First visible adapter position seen by the previous handled scroll; the next scroll is
     * compared against it.
     */
    private int mLastFirstVisibleItem;
    private int mActionBarHeight;
    /**
     * Extra listeners that receive only state changes from onScrollStateChanged, never onScrolled
     * calls.
     */
    private ArrayList mScrollListeners;
    /**
     * True while the views sit in their hidden positions; hide acts only when it is false and show
     * only when it is true, unless forced.
     */
    private boolean mHidden;
    private Direction mDirection;
    /**
     * Held weakly so this listener does not keep the views alive.
     */
    private WeakReference mTarget;
    private WeakReference mSecondTarget;

    public HideExtraOnScrollListener(Messager activity, View view, View view2, Experience experience,
                                     LinearLayoutManager linearLayoutManager, RecyclerView.Adapter mAdapter) {
        this.skipStateChangeRequests = false;
        this.mScrollState = RecyclerView.SCROLL_STATE_IDLE;
        this.mLastFirstVisibleItem = 0;
        this.mHidden = false;
        this.mDirection = Direction.UP;
        this.mScrollListeners = new ArrayList();
        this.activity = activity;
        this.mActionBarHeight = ResourceUtils.getActionBarHeight(this.activity);
        this.experience = experience;
        this.mLinearLayoutManager = linearLayoutManager;
        this.mAdapter = mAdapter;
        this.mTarget = new WeakReference(view);
        this.mSecondTarget = new WeakReference(view2);
    }

    /**
     * Listeners run in the order they were added; adding or removing one from inside the callback
     * would make the ArrayList iterator throw ConcurrentModificationException.
     */
    private void dispatchScrollState(RecyclerView recyclerView, int newState) {
        Iterator iterator = this.mScrollListeners.iterator();
        while (iterator.hasNext()) {
            ((RecyclerView.OnScrollListener) iterator.next()).onScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * Direction decides first: in the conversations list scrolling down hides and scrolling up
     * shows, in a thread the mapping is reversed, and NEUTRAL does neither. The edge checks below
     * then run whatever the direction and can undo a hide.
     */
    private void processExtrasOutside() {
        switch (this.experience) {
            case ConversationsList:
                switch (this.mDirection) {
                    case UP:
                        this.processNeedToShow(false);
                        break;
                    case DOWN:
                        this.processNeedToHide(false);
                        break;
                    default:
                        break;
                }
                break;
            case Thread:
                switch (this.mDirection) {
                    case UP:
                        this.processNeedToHide(false);
                        break;
                    case DOWN:
                        this.processNeedToShow(false);
                        break;
                    default:
                        break;
                }
        }
        // A StaleDataException from the layout or adapter queries is only logged to Mint and
        // printed; any hide or show above has already started.
        try {
            switch (this.experience) {
                case Thread:
                    if (!this.activity.isConversationsShowing()) {
                        // Only the first view returns at the top here, and mHidden is left as it
                        // is.
                        if (this.mLinearLayoutManager.findFirstVisibleItemPosition() == 0) {
                            this.translateTo((View) this.mTarget.get(), 0.0f);
                        }
                        Log.d(HideExtraOnScrollListener.class.getSimpleName(), "Last Visible Position: " + this.mLinearLayoutManager.findLastVisibleItemPosition());
                        Log.d(HideExtraOnScrollListener.class.getSimpleName(), "Looking for greater than: " + (this.mAdapter.getItemCount() - 1));
                        // With 30 items the last index is 29, so once item 29 is visible both
                        // views come back and mHidden is cleared.
                        if (this.mLinearLayoutManager.findLastVisibleItemPosition() == this.mAdapter.getItemCount() - 1) {
                            this.translateTo((View) this.mTarget.get(), 0.0f);
                            this.translateTo((View) this.mSecondTarget.get(), 0.0f);
                            this.mHidden = false;
                        }
                    }
                    break;
                case ConversationsList:
                    if (!this.activity.isThreadShowing() && this.mLinearLayoutManager.findFirstVisibleItemPosition() == 0) {
                        this.translateTo((View) this.mTarget.get(), 0.0f);
                        this.translateTo((View) this.mSecondTarget.get(), 0.0f);
                        break;
                    }
            }
        } catch (StaleDataException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    public void addScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        this.mScrollListeners.add(onScrollListener);
    }

    public boolean isIdle() {
        return this.mScrollState == RecyclerView.SCROLL_STATE_IDLE;
    }

    public boolean isSettling() {
        return this.mScrollState == RecyclerView.SCROLL_STATE_SETTLING;
    }

    /**
     * mScrollState is updated before forwarding, so isIdle or isSettling called from a forwarded
     * listener already reflect the new state.
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        this.mScrollState = newState;
        this.dispatchScrollState(recyclerView, newState);
        // Image loading is paused only while the user is dragging
        if (this.mScrollState == RecyclerView.SCROLL_STATE_IDLE || this.mScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
            SquareManager.sInstance.resume("image");
            return;
        }
        SquareManager.sInstance.pause("image");
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // A zero dy, such as a horizontal-only scroll, leaves all state untouched. Example: a
        // previous first-visible of 5 and now 7 gives DOWN, now 3 gives UP, and still 5 gives
        // NEUTRAL.
        if (!this.skipStateChangeRequests && dy != 0) {
            int firstVisibleItem = this.mLinearLayoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItem > this.mLastFirstVisibleItem) {
                this.mDirection = Direction.DOWN;
            } else if (firstVisibleItem < this.mLastFirstVisibleItem) {
                this.mDirection = Direction.UP;
            } else {
                this.mDirection = Direction.NEUTRAL;
            }
            this.processExtrasOutside();
            this.mLastFirstVisibleItem = firstVisibleItem;
        }
    }

    /**
     * force re-applies the hidden positions even when mHidden is already true, which updateState
     * relies on. The first view moves up by the action-bar height; the second moves down 100 dp in
     * the conversations list and by its own height in a thread.
     */
    public void processNeedToHide(boolean force) {
        if (!this.mHidden || force) {
            this.mHidden = true;
            switch (this.experience) {
                case ConversationsList:
                    this.translateTo((View) this.mTarget.get(), -this.mActionBarHeight);
                    this.translateTo((View) this.mSecondTarget.get(), ViewUtils.dipToPixels(((View) this.mSecondTarget.get()).getContext(), 100.0f));
                    break;
                case Thread:
                    this.translateTo((View) this.mTarget.get(), -this.mActionBarHeight);
                    this.translateTo((View) this.mSecondTarget.get(), ((View) this.mSecondTarget.get()).getHeight());
                    break;
            }
        }
    }

    public void processNeedToShow(boolean force) {
        if (this.mHidden || force) {
            this.mHidden = false;
            this.translateTo((View) this.mTarget.get(), 0.0f);
            this.translateTo((View) this.mSecondTarget.get(), 0.0f);
        }
    }

    public void removeScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        this.mScrollListeners.remove(onScrollListener);
    }

    /**
     * Only the flag is restored; the views are not moved until updateState or a hide or show call
     * applies it.
     */
    public void restore(Bundle bundle) {
        if (bundle != null && bundle.containsKey("SAVED_SCROLL_HELPER")) {
            this.mHidden = bundle.getBoolean("SAVED_SCROLL_HELPER");
        }
    }

    public boolean save() {
        return this.mHidden;
    }

    /**
     * Clears mHidden and always returns the second view to 0; the first view is moved only when
     * hiddenState is true.
     */
    public void setDefault(boolean hiddenState) {
        this.mHidden = false;
        if (hiddenState)
            this.translateTo((View) this.mTarget.get(), 0.0f);
        this.translateTo((View) this.mSecondTarget.get(), 0.0f);
    }

    /**
     * Nothing starts when the view already sits at the target. With auto-cancel on, a new animator
     * on the same view and property cancels the running one, and since it starts from the current
     * translation a reversal mid-animation continues from where the view is.
     */
    public void translateTo(View view, float finalYOffset) {
        if (finalYOffset != view.getTranslationY()) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), finalYOffset);
            animator.setAutoCancel(true);
            animator.setInterpolator(new DecelerateInterpolator(250));
            animator.setDuration(250L);
            animator.start();
        }
    }

    /**
     * Does nothing while the other experience's screen is showing, meaning conversations for a
     * thread listener or a thread for a list listener; otherwise it forces the views to match
     * mHidden.
     */
    public void updateState() {
        if ((!this.activity.isConversationsShowing() || this.experience == Experience.ConversationsList) && (!this.activity.isThreadShowing() || this.experience == Experience.Thread)) {
            if (this.mHidden) {
                this.processNeedToHide(true);
                return;
            }
        } else {
            return;
        }
        this.processNeedToShow(true);
    }
}
