package com.quadelia.app;

/**
 * The chat with databank's current contact. Its screen is UnknownNumberActivity's chat panel.
 */
public class chatActivity extends UnknownNumberActivity {
}
