/*
 * Declares an empty public class with no fields or methods.
 */
package com.quadelia.tasks;

public class SMSBatchSender {
}
