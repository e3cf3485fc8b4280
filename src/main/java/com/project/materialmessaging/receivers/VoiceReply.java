/*
 * Handles voice replies sent from a notification. It needs a long THREAD_ID extra, marks that
 * thread read, and asks ConversationsCache for a fresh copy of the thread with a VoiceReplyTask as
 * the callback. getMessageText pulls the spoken text out of the RemoteInput results;
 * VoiceReplySender calls it to build the outgoing message.
 */
package com.project.materialmessaging.receivers;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.project.materialmessaging.caches.ConversationsCache;
import com.project.materialmessaging.utils.ThreadUtils;

//Receives voice reply intents and sends the reply to the thread
public class VoiceReply extends BroadcastReceiver {

    public static final String THREAD_ID = "com.project.materialmessaging.THREAD_ID";

    public static final String VOICE_REPLY_KEY = "com.project.materialmessaging.VOICE_REPLY_KEY";
    public static final String REPLY_FILTER = "com.project.materialmessaging.VOICE_REPLY";

    /**
     * Looks up the VOICE_REPLY_KEY entry in the RemoteInput results bundle, and returns "" when
     * the intent carries no results at all.
     */
    final CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        if (remoteInput != null) {
            return remoteInput.getCharSequence(VOICE_REPLY_KEY);
        } else {
            return "";
        }
    }

    public void onReceive(Context context, Intent intent) {
        long threadId;

        Log.d(VoiceReply.class.getSimpleName(), "Voice reply received");

        // -1 marks a missing extra; in that case only a log line is written and nothing is sent.
        threadId = intent.getLongExtra(THREAD_ID, -1);
        if (threadId == -1) {
            Log.d(VoiceReply.class.getSimpleName(), "Invalid threadId");
        } else {
            // The long thread id is narrowed to int for markRead, while the cache lookup keeps the
            // long value.
            ThreadUtils.markRead(context, Long.valueOf(threadId).intValue());
            ConversationsCache.sInstance.getFresh(context, threadId, new VoiceReplyTask(this, intent, threadId));
        }
    }
}
