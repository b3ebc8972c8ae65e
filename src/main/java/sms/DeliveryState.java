/*
 * Four delivery states, from unknown through pending to delivered or failed.
 */
package sms;

public enum DeliveryState {
    UNKNOWN,
    PENDING,
    DELIVERED,
    FAILED
}
