/*
 * Shows the user's conversation list and its screen: a RecyclerView fed by a loader through
 * ConversationsAdapterWithCallbacks, a search overlay over a blurred snapshot of the list that
 * queries conversation snippets after a 500 ms typing pause, pull to refresh, and an options menu
 * for multi-select delete, snoozing notifications and setting a global background. onAttach keeps
 * the host Messager; onCreateView binds views, restores the search, drawer and configuration flags
 * from the saved bundle and builds both adapters; onSaveInstanceState writes those flags back.
 * onResume registers with EventBus and as drawer listener, onPause undoes both. Background work
 * runs on the shared executor and posts view updates back through mHandler.
 */
package com.project.materialmessaging.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.project.materialmessaging.MaterialJobScheduler;
import com.project.materialmessaging.MaterialMessagingApp;
import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.classes.ArrayAdapter;
import com.project.materialmessaging.classes.Blur;
import com.project.materialmessaging.classes.DummyCursor;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.classes.MaterialLayoutManager;
import com.project.materialmessaging.classes.OnBackPressed;
import com.project.materialmessaging.classes.UpdateBackground;
import com.project.materialmessaging.fragments.adapters.ConversationsAdapter;
import com.project.materialmessaging.fragments.adapters.ConversationsAdapterWithCallbacks;
import com.project.materialmessaging.fragments.adapters.SearchAdapterWithCallbacks;
import com.project.materialmessaging.fragments.callbacks.CloseSearchCallback;
import com.project.materialmessaging.fragments.callbacks.CursorChangeCallback;
import com.project.materialmessaging.fragments.classes.DeleteAllSelectedConversations;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;
import com.project.materialmessaging.fragments.classes.ReloadConversationList;
import com.project.materialmessaging.fragments.classes.ScrollToTopOnCursorChange;
import com.project.materialmessaging.listeners.DrawerListener;
import com.project.materialmessaging.listeners.HideExtraOnScrollListener;
import com.project.materialmessaging.managers.AnalyticsManager;
import com.project.materialmessaging.managers.DefaultMessagingAppStatusManager;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.FingerprintManager;
import com.project.materialmessaging.managers.TypefaceManager;
import com.project.materialmessaging.managers.permissions.ContactPermissionRequest;
import com.project.materialmessaging.managers.permissions.GalleryTask;
import com.project.materialmessaging.managers.permissions.MainPermissionsChange;
import com.project.materialmessaging.managers.permissions.PermissionChangeAction;
import com.project.materialmessaging.managers.permissions.PermissionsChanged;
import com.project.materialmessaging.managers.permissions.PermissionsManager;
import com.project.materialmessaging.utils.AnimationUtils;
import com.project.materialmessaging.utils.ArrayAdapterBuilder;
import com.project.materialmessaging.utils.DeleteUtils;
import com.project.materialmessaging.utils.DialogUtils;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ResourceUtils;
import com.project.materialmessaging.utils.ThreadUtils;
import com.project.materialmessaging.utils.ViewUtils;

import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

/**
 * This class represents the conversation list for the user.
 */
public class ConversationsFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener,
        DrawerListener {

    /**
     * Animation Constants
     */
    public static final int ITEM_ANIMATION = 500;

    /**
     * Bundle Keys
     */
    private static final String SEARCH_STATUS = "SEARCH_STATUS";
    /**
     * These keys are written in onSaveInstanceState and read back in onCreateView. A key missing
     * from the bundle reads as false, or as null for SEARCH_QUERY.
     */
    private static final String SEARCH_QUERY = "SEARCH_QUERY";
    /**
     * Holds the adapter's own nested bundle from mAdapter.save(); setupRecyclerView hands it to
     * mAdapter.restore, or hands null when there is no saved state.
     */
    private static final String SAVED_ADAPTER_STATE = "SAVED_ADAPTER_STATE";
    /**
     * Stores mIsChangingConfigurations so that the onStart after a rotation can skip the scroll to
     * top and the fingerprint prompt exactly once.
     */
    private static final String CONFIGURATION_CHANGE = "CONFIGURATION_CHANGE";
    private static final String DRAWER_STATE = "DRAWER_STATE";

    /**
     * Other Constants
     */
    private static final int BACKGROUND = 1111;

    /**
     * Main Layout (Conversations)
     */
    @InjectView(R.id.list)
    public RecyclerView mList;

    /**
     * Layout for Search results
     */
    @InjectView(R.id.search_list)
    public RecyclerView mSearchList;

    /**
     * Pull to Refresh helper
     */
    @InjectView(R.id.pull_to_refresh_container)
    public SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Contains search container
     */
    @InjectView(R.id.search_container)
    FrameLayout mSearchListContainer;

    /**
     * Blurred background for the search container
     */
    @InjectView(R.id.search_background)
    ImageView mSearchListBackground;

    /**
     * Add new message button
     */
    @InjectView(R.id.add_new_message)
    FrameLayout mAddNewMessage;

    /**
     * Bound to the same view as mAddNewMessage. This field is the one passed to
     * HideExtraOnScrollListener, while the click listener is set through mAddNewMessage.
     */
    @InjectView(R.id.add_new_message) FrameLayout mAddNewMessageContainer;

    /**
     * Used for rate limiting search
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Used only by mList, because a RecyclerView layout manager can belong to one RecyclerView;
     * mSearchList gets its own instance. Kept here so the list can be smooth-scrolled to position
     * 0 from events and onStart.
     */
    public MaterialLayoutManager mLayoutManager;

    /**
     * Adapters responsible for handling conversations and search.
     */
    public ConversationsAdapterWithCallbacks mAdapter;
    /**
     * Filled by mSearchUpdate through swapCursor and emptied by closeSearch and by an empty query.
     */
    public SearchAdapterWithCallbacks mSearchAdapter;

    /**
     * Hides the toolbar and the add button while the list scrolls.
     */
    public HideExtraOnScrollListener mHideHelperScrollListener;

    /**
     * Used to query conversations and restore correct search result.
     */
    public String mSearchQuery = "";

    /**
     * MainActivity to handle permission changes, background, and settings.
     */
    Messager mActivity;

    /**
     * ActionBar menu item. This is checked to collapse the search view when appropriate.
     */
    private MenuItem mSearchItem;

    /**
     * Whether the activity was changing configurations when this fragment was paused.
     */
    private boolean mIsChangingConfigurations = false;

    /**
     * Checks if the navigation drawer is open.
     */
    private boolean mDrawerOpened = false;

    /**
     * Checks if the search container is open.
     */
    boolean mSearchOpened = false;

    /**
     * Runs from onStart. On a normal start it scrolls to the first conversation, resets the hide
     * helper according to whether the conversations page is showing, and runs the fingerprint
     * check when the preference is on. After a rotation the flag restored from the bundle is true,
     * so this start only clears it and the next start behaves normally again.
     */
    private void handleScrollToTopAndFingerprint() {
        if (!mIsChangingConfigurations) {
            mLayoutManager.smoothScrollToPosition(mList, null, 0);
            mHideHelperScrollListener.setDefault(mActivity.isConversationsShowing());

            if (Preferences.sInstance.isFingerprintEnabled()) {
                FingerprintManager.sInstance.run(mActivity);
            }
        } else {
            mIsChangingConfigurations = false;
        }
    }

    /**
     * Process the toolbar logic when the conversations page is showing.
     */
    private void handleToolbar() {
        // Called from onResume; only lets the activity redo its toolbar when the view pager is on
        // the conversations page, so resuming while another page shows leaves that page's toolbar
        // alone.
        if (mActivity.mMainViewPager.getCurrentItem() == Messager.PAGE_CONVERSATIONS) {
            mActivity.processToolbarLogic();
        }
    }

    /**
     * Returns new ConversationsFragment.
     * @return a new ConversationsFragment.
     */
    public static ConversationsFragment newInstance() {
        return new ConversationsFragment();
    }

    /**
     * Open compose message fragment after short delay.
     */
    final void newMessage() {
        // With messaging permission, compose opens 500 ms later, and only if the default-app check
        // calls onDefaultApp. Without permission this only requests it; nothing here retries the
        // compose once permission arrives.
        if (PermissionsManager.sInstance.hasMessagingPermission(mActivity)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DefaultMessagingAppStatusManager.sInstance.isDefaultMessagingApp(new DefaultMessagingAppStatusManager.DefaultAppListener() {
                        @Override
                        public void onDefaultApp() {
                            MessageThread messageThread = new MessageThread();
                            // The thread is new and empty and marked TEMP_THREAD before loadThread
                            // receives it.
                            messageThread.type = MessageThread.Type.TEMP_THREAD;
                            ConversationsAdapter.loadThread(messageThread);
                        }
                    }, true);
                }
            }, 500);
        } else {
            PermissionsManager.sInstance.requestMessagingPermission(mActivity);
        }
    }

    /**
     * Restore drawer if it was opened.
     */
    private void restoreDrawerState() {
        // Called from onCreateView after mDrawerOpened is restored, so a drawer that was open
        // before re-creation gets its settings title and empty menu again. Nothing happens when
        // another page of the pager is current.
        if (mActivity.mMainViewPager.getCurrentItem() == Messager.PAGE_CONVERSATIONS && mDrawerOpened) {
            onDrawerOpened();
        }
    }

    /**
     * Schedule a job that wakes notifications and cancel any previously scheduled one.
     * @param delay delay in milliseconds
     */
    final void scheduleJobToWakeNotifications(int delay) {
        // Every snooze uses job id 0. The cancel(0) then schedule pair therefore replaces any
        // earlier snooze, and the CANCEL choice in the snooze popup cancels the same id. Equal
        // minimum latency and override deadline make the job due exactly at delay; for example
        // 300000 ms gives five minutes. Persisted means the job survives a reboot.
        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(mActivity, MaterialJobScheduler.class));
        PersistableBundle bundle = new PersistableBundle();
        // Stores the enum's ordinal, not its name. Reordering MaterialMessagingApp's Job constants
        // would change what an already persisted job means when it runs.
        bundle.putInt("JOB_TYPE", MaterialJobScheduler.Job.JOB_TYPE_WAKE_NOTIFICATIONS.ordinal());
        builder.setExtras(bundle);
        builder.setPersisted(true);
        builder.setMinimumLatency(delay);
        builder.setOverrideDeadline(delay);

        //Cancel existing jobs and schedule new one
        MaterialMessagingApp.getJobScheduler().cancel(0);
        MaterialMessagingApp.getJobScheduler().schedule(builder.build());
    }

    /**
     * Set user typeface in SearchView.
     */
    private void setSearchTypeface(SearchView searchView) {
        // Reaches the SearchView's private text field by reflection. If the field is absent or
        // inaccessible, the exception is swallowed and the search text keeps its default look.
        try {
            Field searchField = searchView.getClass().getDeclaredField("mSearchSrcTextView");
            searchField.setAccessible(true);

            AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchField.get(searchView);

            searchTextView.setTypeface(TypefaceManager.sInstance.getSelectedTypeface());
            // setTextSize(float) takes scaled pixels. The 2 dp bottom padding is converted to
            // pixels for the current screen density.
            searchTextView.setTextSize(18);
            searchTextView.setPadding(0, 0, 0, ViewUtils.dipToPixels(mActivity, 2));
        } catch (NoSuchFieldException | IllegalAccessException ignored) {}
    }

    /**
     * Setup up main RecyclerView and Adapter.
     */
    private void setupRecyclerView(Bundle savedInstanceState) {
        // The search list is set up first and gets its own layout manager and adapter instance.
        // Both lists use the same fade-in animator timings.
        mSearchAdapter = new SearchAdapterWithCallbacks(mActivity, this);
        mSearchList.setLayoutManager(new MaterialLayoutManager(mActivity));
        mSearchList.setAdapter(mSearchAdapter);

        mSearchList.setItemAnimator(new FadeInAnimator());
        mSearchList.getItemAnimator().setAddDuration(ITEM_ANIMATION);
        mSearchList.getItemAnimator().setMoveDuration(ITEM_ANIMATION);
        mSearchList.getItemAnimator().setChangeDuration(ITEM_ANIMATION);
        mSearchList.getItemAnimator().setRemoveDuration(ITEM_ANIMATION);

        // Turning off change animations makes notifyItemChanged rebind rows in place instead of
        // cross-fading old and new contents.
        mSearchList.getItemAnimator().setSupportsChangeAnimations(false);

        mLayoutManager = new MaterialLayoutManager(mActivity);
        mAdapter = new ConversationsAdapterWithCallbacks(mActivity, this);
        mList.setLayoutManager(mLayoutManager);
        // The listener is assigned inside the call so that mHideHelperScrollListener already
        // exists when restore runs below.
        mList.addOnScrollListener(
                mHideHelperScrollListener = new HideExtraOnScrollListener(
                        mActivity,
                        mActivity.mToolbarContainer,
                        mAddNewMessageContainer,
                        HideExtraOnScrollListener.Experience.ConversationsList,
                        mLayoutManager, mAdapter
                )
        );

        mHideHelperScrollListener.restore(savedInstanceState);
        // On first creation savedInstanceState is null and the adapter gets null. Otherwise it
        // gets the nested bundle written by onSaveInstanceState.
        mAdapter.restore(savedInstanceState == null ? null : savedInstanceState.getBundle(SAVED_ADAPTER_STATE));

        // Whenever the adapter's cursor changes while search is open, the search overlay is closed
        // with a no-op callback. A reload or refresh therefore always dismisses open search
        // results.
        mAdapter.mCursorChangeCallbacks.add(new CursorChangeCallback() {
            @Override
            public void onCursorChanged() {
                if (mSearchOpened) {
                    closeSearch(new CloseSearchCallback() {
                        @Override
                        public void onSearchClosed() {}
                    });
                }
            }
        });

        mList.setAdapter(mAdapter);
        mList.setItemAnimator(new FadeInAnimator());

        mList.getItemAnimator().setAddDuration(ITEM_ANIMATION);
        mList.getItemAnimator().setMoveDuration(ITEM_ANIMATION);
        mList.getItemAnimator().setChangeDuration(ITEM_ANIMATION);
        mList.getItemAnimator().setRemoveDuration(ITEM_ANIMATION);

        mList.getItemAnimator().setSupportsChangeAnimations(false);

        // The list background follows the app tint preference. A tint outside these four cases
        // leaves the background from the layout.
        switch (Preferences.sInstance.getAppTint()) {
            case LIGHT:
                mList.setBackgroundColor(mActivity.getResources().getColor(R.color.background_light));
                break;
            case DARK:
                mList.setBackgroundColor(mActivity.getResources().getColor(R.color.background_dark));
                break;
            case GRAY:
                mList.setBackgroundColor(mActivity.getResources().getColor(R.color.background_gray));
                break;
            case LIGHT_GRAY:
                mList.setBackgroundColor(mActivity.getResources().getColor(R.color.background_gray_light));
                break;
        }
    }

    /**
     * Show user gallery and return selected image in onActivityResult
     */
    final void showGallery() {
        // Asks any picker for an openable image. The result arrives in onActivityResult with
        // request code BACKGROUND, which takes the default branch there.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, BACKGROUND);
    }

    /**
     * mSearchOpened turns false at once, so onClick and the cursor callback treat search as closed
     * while the fade still runs. Only after the fade does this hide the container, drop the
     * blurred bitmap, clear results and the query, and then call callback, which may be null.
     */
    public void closeSearch(final CloseSearchCallback callback) {
        mSearchOpened = false;
        AnimationUtils.fadeOut(mSearchListContainer, new AnimationUtils.OnAnimationCompleteListener() {
            @Override
            public void animationComplete() {
                mActivity.overflowVisibility(false);

                mSearchListContainer.setVisibility(View.GONE);
                mSearchListBackground.setImageBitmap(null);
                mSearchAdapter.clear();

                mSearchQuery = "";
                if (callback != null) {
                    callback.onSearchClosed();
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only RESULT_OK is handled. Cancelled picks, cancelled crops and any other result code do
        // nothing.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    // Second step of setting a background: the crop screen wrote its output to
                    // temp_global. That file is copied to one "backround" + threadId file per
                    // thread, for example backround3 and backround7 for threads 3 and 7, then
                    // deleted, and UpdateBackground is posted. Any failure is only printed, and
                    // the progress indicator is hidden either way.
                    case Crop.REQUEST_CROP:
                        ExecutorManager.mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.showProgress();
                                try {
                                    File tempFile = new File(mActivity.getFilesDir(), "temp_global");
                                    for (Integer threadId : ThreadUtils.getAllThreadIds(mActivity)) {
                                        Files.copy(tempFile, new File(mActivity.getFilesDir(), "backround" + threadId));
                                    }

                                    // Remove the temporary global background once it was copied to every thread
                                    tempFile.delete();

                                    EventBus.getDefault().post(new UpdateBackground());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                mActivity.hideProgress();
                            }
                        });

                        break;
                    // First step, for BACKGROUND from showGallery or any other request code: the
                    // picked image is normalised and handed to the crop screen, whose result comes
                    // back as Crop.REQUEST_CROP above.
                    default:
                        ExecutorManager.mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Closer closer = Closer.create();
                                try {
                                    mActivity.showProgress();

                                    // The picked content is copied into a temp file. That file is
                                    // decoded, passed with its path through rotateImageIfRequired,
                                    // re-encoded as JPEG and written back over the same file.
                                    // temp_global is the crop output that the REQUEST_CROP branch
                                    // later spreads to every thread.
                                    final File pickedBackgroundFile = File.createTempFile("background_processing", null);
                                    final File conversationBackground = new File(mActivity.getFilesDir(), "temp_global");

                                    InputStream inputStream = closer.register(mActivity.getContentResolver().openInputStream(intent.getData()));
                                    OutputStream outStream = closer.register(new FileOutputStream(pickedBackgroundFile));

                                    ByteStreams.copy(inputStream, outStream);
                                    // Closing here flushes and closes the copy streams, so the
                                    // temp file is complete before it is decoded. Streams
                                    // registered afterwards are closed by the second close or by
                                    // finally.
                                    closer.close();
                                    byte[] rotated = ViewUtils.bitmapToBytes(ResourceUtils.rotateImageIfRequired(BitmapFactory.decodeStream(closer.register(new FileInputStream(pickedBackgroundFile))), pickedBackgroundFile.getAbsolutePath()), Bitmap.CompressFormat.JPEG);
                                    inputStream = closer.register(new ByteArrayInputStream(rotated));
                                    outStream = closer.register(new FileOutputStream(pickedBackgroundFile));

                                    ByteStreams.copy(inputStream, outStream);

                                    closer.close();
                                    mActivity.hideProgress();
                                    // The crop screen starts only if the conversations page is
                                    // still showing; otherwise the processed temp file is left and
                                    // the flow ends. The launch is posted to mHandler so the
                                    // activity starts from the main thread.
                                    if (mActivity.isConversationsShowing()) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The crop aspect equals the window's decor size.
                                                // For example, a 1080 by 1920 window asks for a 9:16
                                                // crop, so the background fits the screen.
                                                Crop.of(Uri.fromFile(pickedBackgroundFile), Uri.fromFile(conversationBackground))
                                                        .withAspect(mActivity.getWindow().getDecorView().getWidth(), mActivity.getWindow().getDecorView().getHeight())
                                                        .start(mActivity, ConversationsFragment.this);
                                            }
                                        });
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    mActivity.hideProgress();
                                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.error_attempting_to_scale_image)));
                                } finally {
                                    try {
                                        closer.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                        break;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a Messager, or this cast throws ClassCastException. Every other method
        // reads the activity through this field.
        mActivity = (Messager) activity;
    }

    @Override
    public void onAttach(Context context) {
        // Keeping the super call lets the support library forward to onAttach(Activity), which
        // sets mActivity.
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_new_message:
                // When search is open, the compose screen starts only after the overlay's fade
                // ends. Collapsing the action view also fires the collapse listener, which runs
                // its own closeSearch.
                if (mSearchOpened) {
                    MenuItemCompat.collapseActionView(mSearchItem);
                    closeSearch(new CloseSearchCallback() {
                        @Override
                        public void onSearchClosed() {
                            newMessage();
                        }
                    });
                } else {
                    newMessage();
                }

                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu callbacks below run only because of setHasOptionsMenu. With retain off,
        // the fragment is rebuilt on rotation, so its state has to survive through the saved
        // bundle.
        super.setHasOptionsMenu(true);
        super.setRetainInstance(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open this fragment adds no items, and onPrepareOptionsMenu skips its
        // work too. The fingerprint menu variant is used only when the device offers fingerprint
        // support.
        if (!mDrawerOpened) {

            inflater.inflate(FingerprintManager.sInstance.isFingerprintSystemAvailable() ? R.menu.conversation_list_fingerprint : R.menu.conversation_list, menu);

            mSearchItem = menu.findItem(R.id.action_search_conversations);

            MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    closeSearch(new CloseSearchCallback() {
                        @Override
                        public void onSearchClosed() {}
                    });

                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // The list is captured to a bitmap on the main thread, blurred with radius 25
                    // on the executor, and then set and faded in on the main thread. Until that
                    // arrives, the container is already visible and fully opaque.
                    mSearchOpened = true;

                    mActivity.overflowVisibility(true);

                    mSearchListContainer.setVisibility(View.VISIBLE);
                    mSearchListContainer.setAlpha(1);

                    final Bitmap bitmap = ViewUtils.loadFullBitmapFromView(mList);

                    ExecutorManager.mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap blurredImage = Blur.fastblur(mActivity, bitmap, 25);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mSearchListBackground.setImageBitmap(blurredImage);
                                    AnimationUtils.fadeIn(mSearchListBackground, ITEM_ANIMATION);
                                }
                            });
                        }
                    });

                    return true;
                }
            });

            SearchView searchView = (SearchView) mSearchItem.getActionView();

            setSearchTypeface(searchView);

            searchView.setQueryHint(mActivity.getString(R.string.search));
            searchView.setIconifiedByDefault(true);

            // After re-creation with search open, expanding the item rebuilds the overlay through
            // the expand listener and puts the saved text back. The query listener is attached
            // only afterwards, so setQuery does not trigger it and the search runs once through
            // the explicit call below.
            if (mSearchOpened) {
                MenuItemCompat.expandActionView(mSearchItem);

                Log.d(ConversationsFragment.class.getSimpleName(), "Search Query: " + mSearchQuery);
                searchView.setQuery(mSearchQuery, true);
            }

            searchView.setOnQueryTextListener(this);

            if (mSearchOpened) {
                // Run the restored query again.
                onQueryTextChange(mSearchQuery);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views must be bound before any field is used; everything below reads them.
        View view = inflater.inflate(R.layout.fragment_conversations, container, false);

        ButterKnife.inject(this, view);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        int actionBarHeight = ResourceUtils.getActionBarHeight(mActivity);
        // The spinner starts at 0 and rests at twice the action bar height, below the toolbar. For
        // example, a 168 px bar puts it at 336 px.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, actionBarHeight * 2);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(ResourceUtils.getResIdFromAttribute(mActivity,
                R.attr.colorControlActivated)));

        // Values come from the bundle written in onSaveInstanceState. A new screen resets all four
        // flags, so a reused instance cannot carry old search or drawer state.
        if (savedInstanceState != null) {
            mSearchOpened = savedInstanceState.getBoolean(SEARCH_STATUS);
            mSearchQuery = savedInstanceState.getString(SEARCH_QUERY);
            mIsChangingConfigurations = savedInstanceState.getBoolean(CONFIGURATION_CHANGE);
            mDrawerOpened = savedInstanceState.getBoolean(DRAWER_STATE);
        } else {
            mSearchOpened = false;
            mSearchQuery = "";
            mDrawerOpened = false;
            mIsChangingConfigurations = false;
        }

        // Runs after the flags are restored but before the adapters exist; it only touches the
        // drawer flag, menu and title.
        restoreDrawerState();

        Log.d(ConversationsFragment.class.getSimpleName(), "Search Query onRestore: " + mSearchQuery);

        setupRecyclerView(savedInstanceState);

        mAddNewMessage.setOnClickListener(this);

        // Loader 0 uses mAdapter as its callbacks. Without permission the loader is not started
        // here; the MainPermissionsChange branch of onEvent(PermissionsChanged) starts it once the
        // permission is granted.
        if (PermissionsManager.sInstance.hasMessagingPermission(mActivity)) {
            Log.d(ConversationsFragment.class.getSimpleName(), "Has required messaging permissions");

            getLoaderManager().initLoader(0, null, mAdapter);
        } else {
            Log.d(ConversationsFragment.class.getSimpleName(), "Does not have required messaging permissions");

            PermissionsManager.sInstance.requestMessagingPermission(mActivity);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulls every bound view. Runnables still posted to mHandler may then find null views,
        // which is why onRefresh checks mSwipeRefreshLayout before using it.
        ButterKnife.reset(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDrawerClosed() {
        // Clearing the flag and invalidating the menu makes onCreateOptionsMenu inflate the
        // conversation menu again. The title goes back to the app name and the keyboard is closed.
        mDrawerOpened = false;

        mActivity.invalidateOptionsMenu();
        mActivity.setTitleText(getString(R.string.app_name), true);
        mActivity.closeKeyboard();
    }

    @Override
    public void onDrawerOpened() {
        // With the flag set, the rebuilt menu stays empty for this fragment and the title changes
        // to settings.
        mDrawerOpened = true;

        mActivity.invalidateOptionsMenu();
        mActivity.setTitleText(mActivity.getString(R.string.settings), true);
    }

    /**
     * The onEvent methods are EventBus handlers, called only while registered between onResume and
     * onPause. The registration is sticky, so the last sticky event of each type is delivered on
     * registration. Handlers that touch views post to mHandler, because EventBus calls them on the
     * posting thread.
     */
    public void onEvent(OnBackPressed event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHideHelperScrollListener.updateState();
            }
        });
    }

    public void onEvent(DeleteAllSelectedConversations conversations) {
        // Runs on the posting thread without a hop to the main thread. The event's list of
        // conversations is passed straight to the delete helper.
        DeleteUtils.deleteAllConversations(mActivity, this, conversations.conversations);
    }

    /**
     * Update the state of the conversations listed.
     */
    public void onEvent(NotifyConversationUpdated event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public void onEvent(ReloadConversationList event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // restartLoader posts once more, so the reload runs two main-loop turns after the
                // event.
                restartLoader();
            }
        });
    }

    /**
     * Scroll to top of latest change in cursor size.
     */
    public void onEvent(ScrollToTopOnCursorChange event) {
        // Each event adds one more callback to the adapter's count-change list. The scroll to the
        // top happens when the adapter next reports that the cursor size changed.
        mAdapter.mCursorCountChangeCallback.add(new CursorChangeCallback() {
            @Override
            public void onCursorChanged() {
                mLayoutManager.smoothScrollToPosition(mList, null, 0);
            }
        });
    }

    /**
     * Handle the various permissions that need to be refreshed.
     */
    public void onEvent(final PermissionsChanged event) {
        // Each of the three checks runs its action only when the event concerns it. Storage
        // permission granted for this fragment's GalleryTask reopens the gallery, a contacts
        // permission change triggers a refresh, and a main permission change either starts the
        // loader or shows the not-enough-permissions dialog.
        GalleryTask.isRelevant(mActivity, ConversationsFragment.class, event, new PermissionChangeAction() {
            @Override
            public void isRelevant() {
                showGallery();
            }
        });

        ContactPermissionRequest.isRelevant(mActivity, event, new PermissionChangeAction() {
            @Override
            public void isRelevant() {
                onRefresh();
            }
        });

        MainPermissionsChange.isRelevant(event, new PermissionChangeAction() {
            @Override
            public void isRelevant() {
                if (MainPermissionsChange.hasPermission(mActivity)) {
                    getLoaderManager().initLoader(0, null, mAdapter);

                    Log.d(ConversationsFragment.class.getSimpleName(), "Initializing Loader...");
                } else {
                    NotEnoughPermissionsDialog.newInstance().show(mActivity);

                    Log.d(ConversationsFragment.class.getSimpleName(), "Required permissions not granted...");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true; unknown ids go to super.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_delete_selected_conversations_id:
                // With nothing selected, only a notice is posted. Otherwise the confirm dialog
                // gets a copy of the selected ids, so later changes to the selection do not alter
                // the list being deleted.
                if (mAdapter.mMultiSelectedThreadIds.size() == 0) {
                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.msgAllow)));
                } else {
                    AnalyticsManager.sInstance.sendEvent(
                            ConversationsFragment.class.getSimpleName(),
                            "onOptionsItemSelected",
                            "multi_select_delete");

                    ConfirmFragment.newInstance(ConfirmFragment.ConfirmFragmentType.MULTI_SELECT_DELETE_CONVERSATIONS,
                            new ArrayList<>(mAdapter.mMultiSelectedThreadIds), mAdapter.mMultiSelectedThreadIds.size()).show(mActivity);
                }

                break;
            case R.id.action_cancel_selected_conversations_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "cancel");

                mAdapter.clearMultiSelect(true);
                break;
            case R.id.action_multiselect_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "multi_select");

                // Turning multi-select on rebuilds the menu, so onPrepareOptionsMenu swaps in the
                // delete and cancel items, resets the hide helper and makes it ignore state change
                // requests. Choosing the item again leaves multi-select through
                // clearMultiSelect(true).
                if (!mAdapter.mMultiSelectEnabled) {
                    EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.msgAllowed)));

                    mAdapter.mMultiSelectEnabled = true;
                    mActivity.invalidateOptionsMenu();
                    mHideHelperScrollListener.setDefault(mActivity.isThreadShowing());
                    mHideHelperScrollListener.skipStateChangeRequests = true;
                } else {
                    mAdapter.clearMultiSelect(true);
                }

                break;
            case R.id.action_snooze_notifications_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "snooze");

                ArrayAdapter adapter = ArrayAdapterBuilder.createFromResource(mActivity, R.array.notification_pauses, R.layout.simple_textview);
                // The constants below must follow the order of R.array.notification_pauses. The
                // position picks both the branch and the label shown.
                mActivity.messageContextPopup = mActivity.initPopupWindow(adapter);
                mActivity.messageContextPopup.setAdapter(adapter);
                mActivity.messageContextPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    private final static int CANCEL = 0;
                    private final static int FIVE_MIN = 1;
                    private final static int THIRTY_MIN = 2;
                    private final static int ONE_HOUR = 3;
                    private final static int THREE_HOURS = 4;
                    private final static int SIX_HOURS = 5;
                    private final static int TWELVE_HOURS = 6;
                    private final static int TWENTY_FOUR_HOURS = 7;

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        mActivity.closePopupWindow();

                        // Notifications are switched off first for every choice. CANCEL turns them
                        // back on and cancels job 0, while each timed choice schedules the wake
                        // job. A position with no case leaves notifications off and schedules
                        // nothing.
                        Preferences.sInstance.setNotificationsEnabled(false);
                        switch (position) {
                            case CANCEL:
                                EventBus.getDefault().post(new LocalNotification(mActivity.getString(R.string.msgNo)));
                                Preferences.sInstance.setNotificationsEnabled(true);
                                MaterialMessagingApp.getJobScheduler().cancel(0);

                                break;
                            // Each delay is the label's length in milliseconds. For example, five
                            // minutes is 5 × 60 × 1000 = 300000 and three hours is 3 × 3600000 =
                            // 10800000. The notice inserts the chosen array label into the
                            // msgPaused format.
                            case FIVE_MIN:
                                EventBus.getDefault().post(new LocalNotification(String.format(
                                        mActivity.getString(R.string.msgPaused), getResources()
                                        .getStringArray(R.array.notification_pauses)[position])));
                                scheduleJobToWakeNotifications(300000);

                                break;
                            case THIRTY_MIN:
                                EventBus.getDefault().post(new LocalNotification(String.format(
                                        mActivity.getString(R.string.msgPaused), getResources()
                                        .getStringArray(R.array.notification_pauses)[position])));
                                scheduleJobToWakeNotifications(1800000);

                                break;
                            case ONE_HOUR:
                                EventBus.getDefault().post(new LocalNotification(String.format(
                                        mActivity.getString(R.string.msgPaused), getResources()
                                        .getStringArray(R.array.notification_pauses)[position])));
                                scheduleJobToWakeNotifications(3600000);

                                break;
                            case THREE_HOURS:
                                EventBus.getDefault().post(new LocalNotification(String.format(
                                        mActivity.getString(R.string.msgPaused), getResources()
                                                .getStringArray(R.array.notification_pauses)[position])));
                                scheduleJobToWakeNotifications(10800000);

                                break;
                            case SIX_HOURS:
                                EventBus.getDefault().post(new LocalNotification(String.format(
                                        mActivity.getString(R.string.msgPaused), getResources()
                                        .getStringArray(R.array.notification_pauses)[position])));
                                scheduleJobToWakeNotifications(21600000);

                                break;
                            case TWELVE_HOURS:
                                EventBus.getDefault().post(new LocalNotification(String.format(
                                        mActivity.getString(R.string.msgPaused), getResources()
                                        .getStringArray(R.array.notification_pauses)[position])));
                                scheduleJobToWakeNotifications(43200000);

                                break;
                            case TWENTY_FOUR_HOURS:
                                EventBus.getDefault().post(new LocalNotification(String.format(
                                        mActivity.getString(R.string.msgPaused), getResources()
                                        .getStringArray(R.array.notification_pauses)[position])));
                                scheduleJobToWakeNotifications(86400000);

                                break;
                        }
                    }
                });
                mActivity.messageContextPopup.show();

                break;
            case R.id.action_add_new_conversation_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "new_message");

                newMessage();
                break;
            case R.id.action_settings_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "settings");

                mActivity.mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.action_open_archive_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "old_messages");

                OldMessagesFragment.newInstance().show(mActivity);

                break;
            case R.id.action_blacklist_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "manage_blacklist");

                // The answer arrives through the callback. A true result opens the blacklist
                // screen; otherwise an OK-only notice is shown, and any exception while building
                // or showing it is dropped.
                BlacklistFragment.hasBlacklistedConversations(new BlacklistFragment.BlacklistCount() {
                    @Override
                    public void hasBlacklistedConversations(boolean blacklisted) {
                        if (blacklisted) {
                            BlacklistFragment.newInstance().show(mActivity);
                        } else {
                            try {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                alertDialogBuilder.setTitle(R.string.noticeUpper);
                                alertDialogBuilder.setMessage(R.string.noBlacklistedConversations);
                                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                DialogUtils.createShow(alertDialogBuilder);
                            } catch (Exception e) { /* Ignore */}
                        }
                    }
                });

                break;
            case R.id.action_scheduler_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "manage_schedule");

                // Same pattern as the blacklist item, based on whether any scheduled messages
                // exist.
                SchedulerFragment.hasScheduledMessages(new SchedulerFragment.ScheduledMessageCount() {
                    @Override
                    public void hasScheduledMessages(boolean scheduled) {
                        if (scheduled) {
                            SchedulerFragment.newInstance().show(mActivity);
                        } else {
                            try {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                alertDialogBuilder.setTitle(R.string.noticeUpper);
                                alertDialogBuilder.setMessage(R.string.noScheduledMessages);
                                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                DialogUtils.createShow(alertDialogBuilder);
                            } catch (Exception e) { /* Ignore */}
                        }
                    }
                });

                break;
            case R.id.action_randomize_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "randomize_colors");

                ConfirmFragment.newInstance(ConfirmFragment.ConfirmFragmentType.RANDOMIZE)
                        .show(mActivity);

                break;
            case R.id.action_set_global_background_id:
                // Without storage read permission, a GalleryTask tagged with this class goes with
                // the request. When the permission is granted, onEvent(PermissionsChanged)
                // recognises it and calls showGallery.
                if (PermissionsManager.sInstance.hasExternalStorageRead(mActivity)) {
                    showGallery();
                } else {
                    PermissionsManager.sInstance.requestExternalStorageRead(mActivity, new GalleryTask(ConversationsFragment.class));
                }

                break;
            case R.id.action_color_picker_bubble_id:
                ColorPicker.newInstance(-1, ColorPicker.Type.GLOBAL_BACKGROUND_COLOR).show(mActivity);

                break;
            case R.id.action_remove_global_background_id:
                ThreadUtils.clearBackground(mActivity);

                break;
            case R.id.action_color_picker_id:
                ColorPicker.newInstance(-1, ColorPicker.Type.GLOBAL_COLOR).show(mActivity);

                break;
            case R.id.reset_global_id:
                GlobalOptionsDialog.newInstance().show(mActivity);

                break;
            case R.id.action_fingerprint_prompt_id:
                AnalyticsManager.sInstance.sendEvent(
                        ConversationsFragment.class.getSimpleName(),
                        "onOptionsItemSelected",
                        "fingerprint");

                // Only flips the preference; the checkmark updates the next time
                // onPrepareOptionsMenu runs.
                Preferences.sInstance.setFingerprint(!Preferences.sInstance.isFingerprintEnabled());
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes onResume. The configuration-change flag is captured here, saved in the bundle and
        // read in onCreateView for the next onStart.
        mActivity.mDrawerListener = null;
        EventBus.getDefault().unregister(this);
        mIsChangingConfigurations = mActivity.isChangingConfigurations();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // In multi-select mode only delete and cancel stay visible and every other item is hidden;
        // out of it the reverse. If an id is missing from the inflated menu, findItem returns null
        // and the caught exception leaves the remaining items unchanged.
        if (!mDrawerOpened) {
            try {
                menu.findItem(R.id.action_delete_selected_conversations_id).setEnabled(mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_delete_selected_conversations_id).setVisible(mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_cancel_selected_conversations_id).setVisible(mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_search_conversations).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_multiselect_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_snooze_notifications_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_settings_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_blacklist_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_scheduler_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_randomize_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_open_archive_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.reset_global_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_color_picker_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_add_new_conversation_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_set_global_background_id).setVisible(!mAdapter.mMultiSelectEnabled);
                menu.findItem(R.id.action_global_background_id).setVisible(!mAdapter.mMultiSelectEnabled);
                if (FingerprintManager.sInstance.isFingerprintSystemAvailable()) {
                    menu.findItem(R.id.action_fingerprint_prompt_id).setChecked(Preferences.sInstance.isFingerprintEnabled());
                    menu.findItem(R.id.action_fingerprint_prompt_id).setVisible(!mAdapter.mMultiSelectEnabled);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Debounce: each change cancels the pending search and schedules a new one 500 ms later.
        // Typing "abc" with less than 500 ms between keys runs one search, for "abc".
        mSearchQuery = s;
        mHandler.removeCallbacks(mSearchUpdate);
        mHandler.postDelayed(mSearchUpdate, 500);

        return false;
    }

    /**
     * Runs the search for the current query, or clears the results when the query is empty.
     */
    private Runnable mSearchUpdate = new Runnable() {
        @Override
        public void run() {
            // A null or empty query clears the results. Otherwise the snippet is matched with LIKE
            // and both ends padded with %, so "pizza" becomes "%pizza%", and % or _ typed by the
            // user act as wildcards. Results come newest first; the query runs on the executor and
            // the cursor is swapped in on the main thread.
            boolean searching = mSearchQuery != null && mSearchQuery.length() > 0;

            if (!searching) {
                mSearchAdapter.clear();
            } else {
                final String[] whereArgs = { "%" + mSearchQuery + "%" };

                ExecutorManager.mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Cursor resultCursor = mActivity.getContentResolver().query(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI,
                                null, Telephony.Threads.SNIPPET + " LIKE ?", whereArgs, Telephony.Threads.DATE + " DESC");

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mSearchAdapter.swapCursor(resultCursor);
                                mSearchAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }
    };

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting does nothing extra, because the search already runs on every text change.
        return false;
    }

    /**
     * Staged refresh: after 500 ms the spinner stops and the hide helper ignores state changes;
     * 250 ms later the caches are cleared and rows are removed with animation; 500 ms after that
     * the loader restarts. Once the new cursor arrives, the helper accepts state changes again
     * after ITEM_ANIMATION ms, and the contact-info notice appears 500 ms later while the
     * preference says it hasn't been shown. In total the reload starts about 1250 ms after the
     * pull.
     */
    @Override
    public void onRefresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mHideHelperScrollListener.skipStateChangeRequests = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clear the caches to ensure everything is refreshed correctly.
                            ConversationsCache.sInstance.clear();
                            ThreadCache.sInstance.clear();

                            // The count is read before the swap, because afterwards getItemCount
                            // reflects the dummy cursor. A list of 40 rows animates removal of
                            // rows 0 to 39.
                            int size = mAdapter.getItemCount();

                            mAdapter.swapCursor(new DummyCursor());
                            mAdapter.notifyItemRangeRemoved(0, size);

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restartLoader();
                                    mHideHelperScrollListener.setDefault(mActivity.isConversationsShowing());
                                    mAdapter.mCursorChangeCallbacks.add(new CursorChangeCallback() {
                                        @Override
                                        public void onCursorChanged() {
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mHideHelperScrollListener.skipStateChangeRequests = false;
                                                }
                                            }, ITEM_ANIMATION);

                                            if (!Preferences.sInstance.getContactInfoDialogShown()) {
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Rounded_Dialog);
                                                            builder.setTitle(R.string.noticeUpper);
                                                            builder.setMessage(R.string.contactInfoNeeded);
                                                            builder.setPositiveButton(android.R.string.ok, null);
                                                            DialogUtils.createShow(builder);
                                                        } catch (WindowManager.BadTokenException e) { /* Ignore its appearance */}
                                                    }
                                                }, 500);
                                            }
                                        }
                                    });
                                }
                            }, 500);
                        }
                    }, 250);
                }
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause limits event delivery to the time the
        // fragment is visible. Sticky events posted while paused arrive on the next resume.
        mActivity.mDrawerListener = this;
        EventBus.getDefault().registerSticky(this);
        handleToolbar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under a literal key rather than one of the constants. setupRecyclerView passes
        // the whole bundle to mHideHelperScrollListener.restore.
        outState.putBoolean("SAVED_SCROLL_HELPER", mHideHelperScrollListener.save());
        outState.putBoolean(SEARCH_STATUS, mSearchOpened);

        Log.d(ConversationsFragment.class.getSimpleName(), "Search Query onSave: " + mSearchQuery);
        outState.putString(SEARCH_QUERY, mSearchQuery);
        outState.putBoolean(CONFIGURATION_CHANGE, mIsChangingConfigurations);
        outState.putBoolean(DRAWER_STATE, mDrawerOpened);
        outState.putBundle(SAVED_ADAPTER_STATE, mAdapter.save());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including a return from another activity, so the list scrolls to
        // the top and the fingerprint check runs each time unless the start follows a
        // configuration change.
        handleScrollToTopAndFingerprint();
    }

    /**
     * Posted so the restart always happens on the main thread, whatever thread calls it.
     * getLoaderManager throws IllegalStateException when the fragment isn't attached; that is
     * printed and the reload is skipped.
     */
    public void restartLoader() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(ConversationsFragment.class.getSimpleName(), "Restarting Loader...");

                    getLoaderManager().restartLoader(0, null, mAdapter);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
