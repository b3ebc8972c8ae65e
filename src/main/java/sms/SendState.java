/*
 * Four send states, of which StatusIntentHandler treats only WAITING as unsettled.
 */
package sms;

public enum SendState { WAITING, SENT, FAILED, UNKNOWN }
