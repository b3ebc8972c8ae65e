/*
 * Three named lock states, LOCKED, RECOVERY and OPEN, with no behavior of their own.
 */
package app.actions;

public enum LockState {
    LOCKED,
    RECOVERY,
    OPEN
}
