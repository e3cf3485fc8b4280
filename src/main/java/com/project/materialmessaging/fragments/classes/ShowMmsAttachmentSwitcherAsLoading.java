package com.project.materialmessaging.fragments.classes;

/**
 * Sticky EventBus event: an attachment is being prepared, so the thread screen shows its attach button as loading.
 */
public class ShowMmsAttachmentSwitcherAsLoading {
}
