/*
 * Three fixed values that name the thread list, a conversation and compose.
 */
package sms;

public enum MessagesTab { THREADS, CONVERSATION, COMPOSE }
