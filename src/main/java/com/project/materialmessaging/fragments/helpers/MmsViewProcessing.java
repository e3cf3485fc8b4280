/*
 * Each MMS part is sorted into one kind by its content type, and every public query filters the
 * part list for that kind through partsOf, either taking the first match or collecting all matches
 * in list order. All methods are static and share no state. A null list is treated as an empty
 * one, so queries on it give false, "", empty lists or null.
 */
package com.project.materialmessaging.fragments.helpers;

import android.net.Uri;
import android.text.TextUtils;

import com.project.materialmessaging.caches.ThreadCache;
import com.project.materialmessaging.mms.ContentType;

import java.util.ArrayList;

/**
 * Questions about the parts of one MMS, as ThreadCache.getMmsParts delivers them (a list of
 * ThreadCache.MmsPart): which kinds of content it holds, its text, and the URI and MIME type of
 * the first part of each kind. The SMIL part is never content.
 */
public class MmsViewProcessing {

    /**
     * Kind codes for the filters; kindOf gives -1 for a part of no kind, so such a part never
     * matches any of them.
     */
    private static final int TEXT = 0, IMAGE = 1, VIDEO = 2, AUDIO = 3, CONTACT = 4;

    private static int kindOf(ThreadCache.MmsPart part) {
        String type = part.mContentType;
        // The first matching test wins, so the vCard check runs before the media checks. Only an
        // exact, case-sensitive "text/plain" reaches TEXT.
        if (ContentType.isVCard(type)) return CONTACT;
        if (ContentType.isImageType(type)) return IMAGE;
        if (ContentType.isVideoType(type)) return VIDEO;
        if (ContentType.isAudioType(type)) return AUDIO;
        if ("text/plain".equals(type)) return TEXT;
        return -1;
    }

    /**
     * Takes a raw list, so items that are not MmsPart are skipped instead of failing a cast.
     * Matches keep their order in the list.
     */
    private static ArrayList<ThreadCache.MmsPart> partsOf(ArrayList parts, int kind) {
        ArrayList<ThreadCache.MmsPart> found = new ArrayList<>();
        if (parts == null) return found;
        for (Object item : parts) {
            if (item instanceof ThreadCache.MmsPart && kindOf((ThreadCache.MmsPart) item) == kind) {
                found.add((ThreadCache.MmsPart) item);
            }
        }
        return found;
    }

    private static ThreadCache.MmsPart first(ArrayList parts, int kind) {
        ArrayList<ThreadCache.MmsPart> found = partsOf(parts, kind);
        // null when no part of that kind exists.
        return found.isEmpty() ? null : found.get(0);
    }

    public static boolean attachmentsContainsText(ArrayList parts) {
        // A text part whose mText is empty does not count, so this is true only if some text part
        // carries characters.
        return !TextUtils.isEmpty(getTextAttachment(parts));
    }

    /**
     * The text parts joined by newlines, or "" when there are none.
     */
    public static String getTextAttachment(ArrayList parts) {
        ArrayList<String> texts = new ArrayList<>();
        for (ThreadCache.MmsPart part : partsOf(parts, TEXT)) {
            // Empty texts are skipped so they leave no blank lines; parts "a", "" and "b" give
            // "a\nb".
            if (!TextUtils.isEmpty(part.mText)) texts.add(part.mText);
        }
        return TextUtils.join("\n", texts);
    }

    public static boolean attachmentsContainsAudio(ArrayList parts) {
        return first(parts, AUDIO) != null;
    }

    public static boolean attachmentsContainsVideo(ArrayList parts) {
        return first(parts, VIDEO) != null;
    }

    public static boolean attachmentsContainsImage(ArrayList parts) {
        return first(parts, IMAGE) != null;
    }

    public static boolean attachmentsContainsContact(ArrayList parts) {
        return first(parts, CONTACT) != null;
    }

    /**
     * True when the message holds more than one image.
     */
    public static boolean isMultiPart(ArrayList parts) {
        // Exactly one image gives false.
        return partsOf(parts, IMAGE).size() > 1;
    }

    public static ArrayList<Uri> getImagePartUris(ArrayList parts) {
        ArrayList<Uri> uris = new ArrayList<>();
        // getImagePartUris and getImagePartMimes walk the same filtered list, so index i of one
        // belongs with index i of the other.
        for (ThreadCache.MmsPart part : partsOf(parts, IMAGE)) uris.add(part.mUri);
        return uris;
    }

    public static ArrayList<String> getImagePartMimes(ArrayList parts) {
        ArrayList<String> mimes = new ArrayList<>();
        for (ThreadCache.MmsPart part : partsOf(parts, IMAGE)) mimes.add(part.mContentType);
        return mimes;
    }

    public static Uri getImagePartUri(ArrayList parts) {
        return uriOf(first(parts, IMAGE));
    }

    public static String getImagePartMime(ArrayList parts) {
        return mimeOf(first(parts, IMAGE));
    }

    public static Uri getVideoPartUri(ArrayList parts) {
        return uriOf(first(parts, VIDEO));
    }

    public static String getVideoPartMime(ArrayList parts) {
        return mimeOf(first(parts, VIDEO));
    }

    public static Uri getAudioPartUri(ArrayList parts) {
        return uriOf(first(parts, AUDIO));
    }

    public static String getAudioPartMime(ArrayList parts) {
        return mimeOf(first(parts, AUDIO));
    }

    public static Uri getContactPartUri(ArrayList parts) {
        return uriOf(first(parts, CONTACT));
    }

    private static Uri uriOf(ThreadCache.MmsPart part) {
        // uriOf and mimeOf pass null through, so each single-part getter returns null when the
        // message has no part of that kind.
        return part == null ? null : part.mUri;
    }

    private static String mimeOf(ThreadCache.MmsPart part) {
        return part == null ? null : part.mContentType;
    }
}
