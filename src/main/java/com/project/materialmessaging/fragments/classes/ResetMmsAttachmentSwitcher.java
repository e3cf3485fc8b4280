package com.project.materialmessaging.fragments.classes;

/**
 * Sticky EventBus event: the pending attachment was dropped, so the thread screen resets its attach button.
 */
public class ResetMmsAttachmentSwitcher {
}
