package com.project.materialmessaging;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.classes.LocalNotification;
import com.project.materialmessaging.classes.MaterialRecipientEditTextView;
import com.project.materialmessaging.classes.OnBackPressed;
import com.project.materialmessaging.classes.RotationPageTransformer;
import com.project.materialmessaging.classes.ThreadBackOverride;
import com.project.materialmessaging.fragments.ColorPicker;
import com.project.materialmessaging.fragments.ConversationsFragment;
import com.project.materialmessaging.fragments.NavigationDrawerFragment;
import com.project.materialmessaging.fragments.NavigationListener;
import com.project.materialmessaging.fragments.ThreadFragment;
import com.project.materialmessaging.fragments.adapters.ConversationsAdapter;
import com.project.materialmessaging.fragments.callbacks.RetrieveConversation;
import com.project.materialmessaging.fragments.classes.MessageThread;
import com.project.materialmessaging.listeners.DrawerListener;
import com.project.materialmessaging.managers.DefaultMessagingAppStatusManager;
import com.project.materialmessaging.managers.NotificationManager;
import com.project.materialmessaging.managers.permissions.PermissionsChanged;
import com.project.materialmessaging.utils.Preferences;

import de.greenrobot.event.EventBus;


/**
 * The main screen: a toolbar over a two-page pager (page 0 the conversation list, page 1 the open
 * thread) and the settings drawer. It turns what is handed to it (launcher, notification and
 * widget intents, SEND and SENDTO from other apps, permission results) into thread requests and
 * events, and shows every LocalNotification to the user.
 */
public class Messager extends BaseActivity implements NavigationListener {
    /**
     * Extra naming the thread id to open, set by notifications and the widget.
     */
    public static final String THREAD_TO_OPEN = "com.project.materialmessaging.THREAD_TO_OPEN";

    /**
     * Pages of mMainViewPager.
     */
    public static final int PAGE_CONVERSATIONS = 0;
    public static final int PAGE_THREAD = 1;

    private static final String SAVED_PAGE = "SAVED_PAGE";
    private static final String SAVED_TITLE = "SAVED_TITLE";

    /**
     * True while a Messager is in the foreground, so notifications know whether the user is
     * already looking at the app.
     */
    public static boolean mIsOpen = false;

    /**
     * Toolbar and the bar around it that hides while a list scrolls.
     */
    public View mToolbarContainer;
    public Toolbar mToolbar;
    public TextView mTitleText;
    public ProgressBar mProgress;

    /**
     * Scrim shown over the toolbar area while an overlay (the search) is open.
     */
    public View mOverflow;

    /**
     * Drawer holding the settings (NavigationDrawerFragment).
     */
    public DrawerLayout mDrawerLayout;
    public DrawerListener mDrawerListener;

    /**
     * Page 0 the conversation list, page 1 the thread.
     */
    public ViewPager mMainViewPager;
    public ConversationsFragment mConversationsFragment;
    public ThreadFragment mThreadFragment;

    /**
     * Recipients bar of a new message.
     */
    public View mChipsContainer;
    public MaterialRecipientEditTextView mChips;
    public ProgressBar mChipsProgress;
    public View mSelectGroups;
    public View mSelectFavorites;

    /**
     * Set by the ThreadFragment while attached, so a back press can be handled by it first.
     */
    public ThreadBackOverride mThreadBackOverride;

    /**
     * The popup currently shown (snooze choices, groups, favourites, vibration patterns).
     */
    public ListPopupWindow messageContextPopup;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mProgressCount = 0;
    private boolean mLeavingByBackPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messager);

        mToolbarContainer = findViewById(R.id.toolbar_container);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mProgress = (ProgressBar) findViewById(R.id.toolbar_progress);
        mOverflow = findViewById(R.id.toolbar_overflow);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mMainViewPager = (ViewPager) findViewById(R.id.main_view_pager);
        mChipsContainer = findViewById(R.id.chips_container);
        mChips = (MaterialRecipientEditTextView) findViewById(R.id.chips);
        mChipsProgress = (ProgressBar) findViewById(R.id.chips_progress);
        mSelectGroups = findViewById(R.id.selectGroups);
        mSelectFavorites = findViewById(R.id.selectFavorites);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        setupDrawer(savedInstanceState);
        setupPager();
        setAppOverlaysToDefault();

        if (savedInstanceState != null) {
            mMainViewPager.setCurrentItem(savedInstanceState.getInt(SAVED_PAGE, PAGE_CONVERSATIONS), false);
            String title = savedInstanceState.getString(SAVED_TITLE);
            setTitleText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title, false);
        } else {
            setTitleText(getString(R.string.app_name), false);
            handleIntent(getIntent());
        }

        EventBus.getDefault().register(this);
    }

    /**
     * The pager keeps both pages alive; its fragments are found again by tag after recreation.
     */
    private void setupPager() {
        mMainViewPager.setOffscreenPageLimit(1);
        mMainViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == PAGE_CONVERSATIONS ? ConversationsFragment.newInstance() : ThreadFragment.newInstance();
            }

            @Override
            public Object instantiateItem(android.view.ViewGroup container, int position) {
                Object fragment = super.instantiateItem(container, position);
                if (position == PAGE_CONVERSATIONS) {
                    mConversationsFragment = (ConversationsFragment) fragment;
                } else {
                    mThreadFragment = (ThreadFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        updateAnimation();

        mMainViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                closePopupWindow();
                if (position == PAGE_CONVERSATIONS) {
                    // A swipe back to the list leaves the thread just as a back press does; after
                    // a back press the thread has been told already.
                    if (!mLeavingByBackPress) postBackPressed(true);
                    mLeavingByBackPress = false;
                    setAppOverlaysToDefault();
                    setTitleText(getString(R.string.app_name), true);
                    mChipsContainer.setVisibility(View.GONE);
                }
                processToolbarLogic();
                invalidateOptionsMenu();
            }
        });
    }

    private void setupDrawer(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigation_drawer, new NavigationDrawerFragment())
                    .commit();
        }

        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                closeKeyboard();
                if (mDrawerListener != null) {
                    mDrawerListener.onDrawerOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mDrawerListener != null) {
                    mDrawerListener.onDrawerClosed();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Turns an incoming intent into a thread request: a thread to open (notifications, widget
     * rows), a number to write to (SENDTO, or SEND with an address), shared text or a shared file
     * (SEND), or an empty new message (the widget's compose button). The launcher intent opens the
     * list only.
     */
    final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        int threadToOpen = intent.getIntExtra(THREAD_TO_OPEN, -1);
        String action = intent.getAction();

        if (threadToOpen != -1) {
            openThread(threadToOpen);
        } else if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            String address = addressFromUri(intent.getData());
            String body = intent.getStringExtra("sms_body");
            if (body == null) body = intent.getStringExtra(Intent.EXTRA_TEXT);

            MessageThread thread = new MessageThread();
            thread.sendToAddress = address;
            if (!TextUtils.isEmpty(body)) {
                thread.type = MessageThread.Type.SEND_TO_WITH_TEXT;
                thread.sendToMessage = body;
            } else if (!TextUtils.isEmpty(address)) {
                thread.type = MessageThread.Type.SENDTO;
            } else {
                thread.type = MessageThread.Type.TEMP_THREAD;
            }
            ConversationsAdapter.loadThread(thread);
        } else if (Intent.ACTION_SEND.equals(action)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null) text = intent.getStringExtra("sms_body");
            String address = addressFromUri(intent.getData());
            if (TextUtils.isEmpty(address)) address = intent.getStringExtra("address");
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            MessageThread thread = new MessageThread();
            thread.sendToAddress = address;
            thread.sendToMessage = text;
            if (stream instanceof Uri) {
                thread.type = MessageThread.Type.SEND_TO_WITH_URI;
                thread.sendToUri = (Uri) stream;
                String mime = intent.getType();
                if (mime == null || mime.endsWith("/*")) {
                    String resolved = getContentResolver().getType((Uri) stream);
                    if (resolved != null) mime = resolved;
                }
                thread.sendToMime = mime;
            } else if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(address)) {
                thread.type = MessageThread.Type.SEND_TO_WITH_TEXT;
            } else {
                thread.type = MessageThread.Type.TEMP_THREAD;
            }
            ConversationsAdapter.loadThread(thread);
        }
    }

    /**
     * The number of an sms:, smsto:, mms: or mmsto: URI, e.g. "smsto:555-1234" gives "555-1234".
     * Several recipients may be separated by commas or semicolons; the first is used.
     */
    static String addressFromUri(Uri uri) {
        if (uri == null) return null;
        String part = uri.getSchemeSpecificPart();
        if (part == null) return null;
        int query = part.indexOf('?');
        if (query != -1) part = part.substring(0, query);
        String[] numbers = part.split("[,;]");
        return numbers.length == 0 ? null : numbers[0].trim();
    }

    /**
     * Loads the thread off the main thread and hands it to the ThreadFragment.
     */
    final void openThread(int threadId) {
        ConversationsCache.sInstance.getFresh(getApplication(), threadId, new RetrieveConversation() {
            @Override
            public void onConversationRetrieved(MessageThread messageThread) {
                messageThread.type = MessageThread.Type.EXISTING_THREAD;
                ConversationsAdapter.loadThread(messageThread);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsOpen = true;
        DefaultMessagingAppStatusManager.sInstance.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsOpen = false;
        DefaultMessagingAppStatusManager.sInstance.onPause();
        closePopupWindow();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_PAGE, mMainViewPager.getCurrentItem());
        outState.putString(SAVED_TITLE, mTitleText.getText().toString());
    }

    /**
     * Answers every permission request (PermissionsManager uses request code 55): the fragments
     * and pending permission tasks decide from the sticky event what to do now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EventBus.getDefault().postSticky(new PermissionsChanged());
    }

    /**
     * Order: an open popup, the drawer, the thread's own override (multi-select, unsaved
     * content), then leaving the thread for the list; on the list the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (messageContextPopup != null && messageContextPopup.isShowing()) {
            closePopupWindow();
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (isThreadShowing()) {
            if (mThreadBackOverride != null && mThreadBackOverride.shouldOverrideBack()) {
                mThreadBackOverride.handleBackOverride();
            } else {
                postBackPressed(false);
                mChipsContainer.setVisibility(View.GONE);
                mLeavingByBackPress = true;
                mMainViewPager.setCurrentItem(PAGE_CONVERSATIONS, true);
            }
        } else {
            postBackPressed(false);
            super.onBackPressed();
        }
    }

    private void postBackPressed(boolean swipeForce) {
        OnBackPressed event = new OnBackPressed();
        event.mSwipeForce = swipeForce;
        EventBus.getDefault().post(event);
    }

    /**
     * Shows a message for the user. Events may come from any thread.
     */
    public void onEvent(LocalNotification notification) {
        final String text = notification.mMessage;
        if (TextUtils.isEmpty(text)) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Messager.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public final boolean isConversationsShowing() {
        return mMainViewPager.getCurrentItem() == PAGE_CONVERSATIONS;
    }

    public final boolean isThreadShowing() {
        return mMainViewPager.getCurrentItem() == PAGE_THREAD;
    }

    /**
     * Moves to the thread page, with the recipients bar only for a thread without recipients yet.
     */
    public void displayThread() {
        closePopupWindow();
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        mMainViewPager.setCurrentItem(PAGE_THREAD, true);
        processToolbarLogic();
    }

    /**
     * Brings the toolbar fully back and shows the recipients bar only on a new message's page.
     */
    public void processToolbarLogic() {
        mToolbarContainer.animate().translationY(0).setDuration(200).start();
        if (isConversationsShowing()) {
            mChipsContainer.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

    public void setTitleText(String title, boolean animate) {
        if (animate && !TextUtils.equals(title, mTitleText.getText())) {
            mTitleText.setAlpha(0f);
            mTitleText.setText(title);
            mTitleText.animate().alpha(1f).setDuration(200).start();
        } else {
            mTitleText.setText(title);
        }
    }

    public void clearTitleText(boolean animate) {
        setTitleText("", animate);
    }

    /**
     * Counted, so overlapping tasks keep the spinner until the last one ends. Callable from any
     * thread.
     */
    public void showProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressCount++;
                mProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressCount = Math.max(0, mProgressCount - 1);
                if (mProgressCount == 0) {
                    mProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    public void showChipsProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mChipsProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideChipsProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mChipsProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows or hides the scrim over the toolbar area.
     */
    public void overflowVisibility(boolean visible) {
        mOverflow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Toolbar and status bar in the theme's colours.
     */
    public void setAppOverlaysToDefault() {
        applyOverlayColors(mColorPrimary, mColorPrimaryDark);
    }

    /**
     * Toolbar in the thread's colour and the status bar a shade darker.
     */
    public void setAppOverlaysToThreadColor(int color) {
        applyOverlayColors(color, darken(color));
    }

    private void applyOverlayColors(int color, int darkColor) {
        mToolbar.setBackgroundColor(color);
        mToolbarContainer.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(darkColor);
        }
    }

    /**
     * The colour at 80% brightness, e.g. #3F51B5 gives #32418F.
     */
    static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A popup under the toolbar; the caller sets the adapter, listener and shows it.
     */
    public ListPopupWindow initPopupWindow(ListAdapter adapter) {
        closePopupWindow();
        ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(adapter);
        popup.setAnchorView(mToolbarContainer);
        popup.setModal(true);
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6f);
        popup.setContentWidth(width);
        popup.setHorizontalOffset(getResources().getDisplayMetrics().widthPixels - width);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return popup;
    }

    public void closePopupWindow() {
        if (messageContextPopup != null) {
            messageContextPopup.dismiss();
            messageContextPopup = null;
        }
    }

    /**
     * Applies the page transition chosen in the settings: the first choice slides, the others
     * rotate the pages around a point below them, by a smaller angle for each later choice.
     */
    public void updateAnimation() {
        int choice = Preferences.sInstance.getAnimation().ordinal();
        mMainViewPager.setPageTransformer(false, choice == 0 ? null : new RotationPageTransformer(160 / choice));
    }

    /**
     * Theme, tint and font are read when views are created, so the activity is recreated.
     */
    @Override
    public void updateTheme(boolean closeDrawer) {
        if (closeDrawer && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 250);
    }

    @Override
    public void showLedColorPickerDialog(final TextView ledColorView) {
        ColorPicker picker = ColorPicker.newInstance(Preferences.sInstance.getDefaultLedColor(), ColorPicker.Type.DEFAULT_LED_COLOR);
        picker.mColorView = ledColorView;
        picker.show(this);
    }

    @Override
    public void showLegalDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.messager_legal_title)
                .setMessage(R.string.messager_legal_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A sample notification with the settings' sound, vibration and LED, as NotificationManager
     * shows it.
     */
    @Override
    public void previewNotification() {
        NotificationManager.sInstance.sendPreviewNotification(getString(R.string.app_name),
                getString(R.string.messager_preview_notification_text));
    }
}
