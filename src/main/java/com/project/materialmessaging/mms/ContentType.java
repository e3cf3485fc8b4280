package com.project.materialmessaging.mms;

/**
 * MIME type helpers for MMS parts. isVCard covers both vCard types that a contact part may carry.
 */
public class ContentType {
    public static final String IMAGE_GIF = "image/gif";
    public static final String IMAGE_PNG = "image/png";

    public static boolean isImageType(String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isVideoType(String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }

    public static boolean isAudioType(String contentType) {
        return contentType != null && contentType.startsWith("audio/");
    }

    public static boolean isVCard(String contentType) {
        return "text/x-vcard".equalsIgnoreCase(contentType) || "text/vcard".equalsIgnoreCase(contentType);
    }
}
