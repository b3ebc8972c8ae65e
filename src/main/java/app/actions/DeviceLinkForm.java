package app.actions;

import android.widget.CompoundButton;
import android.widget.EditText;

import app.chat.SessionLink;

/**
 * The device-access controls of the Hermes panel as the settings merge (StreamEventHandler
 * tag 2) reads them: the switches and fields, the link the panel was opened with, and the agent
 * name shown. A control still null has not been bound yet.
 */
public class DeviceLinkForm {
    public String agentName = "";
    public SessionLink initialLink;
    public CompoundButton accessSwitch;
    public CompoundButton relaySwitch;
    public EditText phoneField;
    public CompoundButton speakSwitch;
    public CompoundButton showMessagesSwitch;
    public CompoundButton volumeSwitch;
    public CompoundButton saveRecipientsSwitch;
    public CompoundButton openAppsSwitch;
    /** True when a hub manages the connection (a new access token is then made here). */
    public boolean managedByHost;

    public boolean isManagedByHost() {
        return managedByHost;
    }
}
