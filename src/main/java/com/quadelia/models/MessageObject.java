package com.quadelia.models;

/**
 * Type argument of tasks/MessageSender; no member of it is used.
 */
public class MessageObject {
}
