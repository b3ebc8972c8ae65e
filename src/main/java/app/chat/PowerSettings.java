/*
 * Immutable set of five power options (wifiIdleMinutes, screenTimeoutSec, brightness, cellular and
 * stayReachable) with a masked copy helper and value equality. screenTimeoutSeconds and two
 * getters expose the same values under other names.
 */
package app.chat;


public final class PowerSettings {
    public final int wifiIdleMinutes;
    public final int screenTimeoutSec;
    /** The same value as screenTimeoutSec, under the name the power worker reads. */
    public final int screenTimeoutSeconds;
    public final int brightness;
    public final boolean cellular;
    public final boolean stayReachable;

    /**
     * screenTimeoutSeconds is filled from the same argument as screenTimeoutSec, so the two always
     * match.
     */
    public PowerSettings(int wifiIdleMinutes, int screenTimeoutSec, int brightness, boolean cellular, boolean stayReachable) {
        this.wifiIdleMinutes = wifiIdleMinutes;
        this.screenTimeoutSec = screenTimeoutSec;
        this.brightness = brightness;
        this.cellular = cellular;
        this.screenTimeoutSeconds = screenTimeoutSec;
        this.stayReachable = stayReachable;
    }

    // Each set bit in the mask keeps the source's value for that field.
    public static PowerSettings copy(PowerSettings source, int wifiIdleMinutes, int screenTimeoutSec, int brightness, boolean cellular, boolean stayReachable, int defaults) {
        // Bits 1, 2, 4, 8 and 16 map to the five fields in parameter order. Example: defaults 30
        // (2+4+8+16) keeps every source value except wifiIdleMinutes, which takes the passed
        // argument; defaults 0 uses all the arguments.
        if ((defaults & 1) != 0) {
            wifiIdleMinutes = source.wifiIdleMinutes;
        }

        if ((defaults & 2) != 0) {
            screenTimeoutSec = source.screenTimeoutSec;
        }

        if ((defaults & 4) != 0) {
            brightness = source.brightness;
        }

        if ((defaults & 8) != 0) {
            cellular = source.cellular;
        }

        if ((defaults & 16) != 0) {
            stayReachable = source.stayReachable;
        }

        return new PowerSettings(wifiIdleMinutes, screenTimeoutSec, brightness, cellular, stayReachable);
    }

    /** Whether the radios stay available on battery (the same as stayReachable). */
    public final boolean getKeepRadiosOn() {
        return stayReachable;
    }

    /** Minutes before the radios sleep in pocket mode, 0 for never (the same as wifiIdleMinutes). */
    public final int getSleepMinutes() {
        return wifiIdleMinutes;
    }

    @Override
    public final String toString() {
        // screenTimeoutSeconds is left out, since it only repeats screenTimeoutSec.
        return "Power(wifiIdleMinutes=" + this.wifiIdleMinutes + ", screenTimeoutSec=" + this.screenTimeoutSec + ", brightness=" + this.brightness + ", cellular=" + this.cellular + ", stayReachable=" + this.stayReachable + ")";
    }

    @Override
    public final int hashCode() {
        // Hashes the same five fields that equals compares, with the usual 31 multiplier, so equal
        // settings hash alike.
        int result = Integer.hashCode(this.wifiIdleMinutes) * 31;
        result = (result + Integer.hashCode(this.screenTimeoutSec)) * 31;
        result = (result + Integer.hashCode(this.brightness)) * 31;
        result = (result + Boolean.hashCode(this.cellular)) * 31;
        return Boolean.hashCode(this.stayReachable) + result;
    }

    @Override
    public final boolean equals(Object other) {
        // Compares field by field and stops at the first mismatch; screenTimeoutSeconds needs no
        // check, because the constructor ties it to screenTimeoutSec.
        if (this != other) {
            if (other instanceof PowerSettings) {
                PowerSettings settings = (PowerSettings) other;
                if (!(this.wifiIdleMinutes == settings.wifiIdleMinutes)) {
                    return false;
                } else if (!(this.screenTimeoutSec == settings.screenTimeoutSec)) {
                    return false;
                } else if (!(this.brightness == settings.brightness)) {
                    return false;
                } else if (!(this.cellular == settings.cellular)) {
                    return false;
                } else {
                    return this.stayReachable == settings.stayReachable;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
