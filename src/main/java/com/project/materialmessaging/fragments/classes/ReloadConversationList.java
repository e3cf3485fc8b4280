package com.project.materialmessaging.fragments.classes;

/**
 * EventBus event: the conversation list reloads its cursor (e.g. after old messages were deleted).
 */
public class ReloadConversationList {
}
