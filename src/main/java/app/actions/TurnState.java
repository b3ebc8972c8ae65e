/*
 * An immutable value holding one voice turn's display state: phase, input level, heard text,
 * reply, note and an editing flag. It is replaced rather than changed; copy builds a new state in
 * which mask bits choose which fields come from the old one. equals and hashCode cover all six
 * fields, so a new state can be compared with the current one.
 */
package app.actions;

import kotlin.jvm.internal.Intrinsics;

public final class TurnState {
    public final VoiceState phase;
    public final float level;
    public final String heard;
    public final String reply;
    public final String note;
    public final boolean editing;

    public TurnState(VoiceState phase, float level, String heard, String reply, String note, boolean editing) {
        // The four references must not be null; level and editing are primitives.
        Intrinsics.checkNotNullParameter(phase, "phase");
        Intrinsics.checkNotNullParameter(heard, "heard");
        Intrinsics.checkNotNullParameter(reply, "reply");
        Intrinsics.checkNotNullParameter(note, "note");
        this.phase = phase;
        this.level = level;
        this.heard = heard;
        this.reply = reply;
        this.note = note;
        this.editing = editing;
    }

    /** The idle state with nothing heard, replied or noted. */
    public TurnState() {
        this(VoiceState.IDLE, 0.0f, "", "", "", false);
    }

    public TurnState(VoiceState phase, String note, boolean editing, int mask) {
        // Here mask bits reset rather than keep: bit 1 forces IDLE, bit 16 gives an empty note and
        // bit 32 sets editing to false, while level, heard and reply always start at zero or
        // empty. Mask 17 gives IDLE, level 0, empty texts and the given editing.
        this((mask & 1) != 0 ? VoiceState.IDLE : phase, 0.0f, "", "", (mask & 16) != 0 ? "" : note, (mask & 32) != 0 ? false : editing);
    }

    // Each set bit of mask keeps the corresponding field of the given state.
    public static TurnState copy(TurnState turnState, VoiceState phase, float level, String heard, String reply, String note, boolean editing, int mask) {
        // Mask 62 sets every bit but 1, so only the phase argument is used and the other five
        // fields come from turnState.
        if ((mask & 1) != 0) {
            phase = turnState.phase;
        }
        float newLevel = (mask & 2) != 0 ? turnState.level : level;
        if ((mask & 4) != 0) {
            heard = turnState.heard;
        }
        if ((mask & 8) != 0) {
            reply = turnState.reply;
        }
        if ((mask & 16) != 0) {
            note = turnState.note;
        }
        if ((mask & 32) != 0) {
            editing = turnState.editing;
        }
        turnState.getClass();
        Intrinsics.checkNotNullParameter(phase, "phase");
        Intrinsics.checkNotNullParameter(heard, "heard");
        Intrinsics.checkNotNullParameter(reply, "reply");
        Intrinsics.checkNotNullParameter(note, "note");
        return new TurnState(phase, newLevel, heard, reply, note, editing);
    }



    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TurnState)) {
            return false;
        }
        TurnState turnState = (TurnState) obj;
        VoiceState voiceState = turnState.phase;
        if (this.phase != voiceState) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches Float.hashCode below.
        if (Float.compare(this.level, turnState.level) != 0) {
            return false;
        }
        return Intrinsics.areEqual(this.heard, turnState.heard) && Intrinsics.areEqual(this.reply, turnState.reply) && Intrinsics.areEqual(this.note, turnState.note) && this.editing == turnState.editing;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the multiplier 31, starting from phase; every field hashed here
        // is compared in equals, so equal states get equal hashes.
        return Boolean.hashCode(this.editing) + (this.note.hashCode() + (this.reply.hashCode() + (this.heard.hashCode() + (Float.hashCode(this.level) + (this.phase.hashCode() * 31)) * 31) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "TurnState(phase=" + this.phase + ", level=" + this.level + ", heard=" + this.heard + ", reply=" + this.reply + ", note=" + this.note + ", editing=" + this.editing + ")";
    }
}
