package com.project.materialmessaging.fragments.adapters;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.fragments.ConversationsFragment;
import com.project.materialmessaging.fragments.callbacks.CloseSearchCallback;

/**
 * Search results: the threads whose snippet matches the query, shown like conversation rows. A
 * tap closes the search and then opens the thread.
 */
public class SearchAdapterWithCallbacks extends ConversationsAdapter {

    private final ConversationsFragment mFragment;

    public SearchAdapterWithCallbacks(Messager activity, ConversationsFragment fragment) {
        super(activity);
        mFragment = fragment;
    }

    @Override
    protected int rowLayout() {
        return R.layout.search_item;
    }

    @Override
    protected void onRowClicked(ConversationViewHolder holder, final int threadId) {
        mFragment.closeSearch(new CloseSearchCallback() {
            @Override
            public void onSearchClosed() {
                openThread(threadId, -1);
            }
        });
    }

    /**
     * Empties the results and closes their cursor.
     */
    public void clear() {
        swapCursor(null);
        notifyDataSetChanged();
    }
}
