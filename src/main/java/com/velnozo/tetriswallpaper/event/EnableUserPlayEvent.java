/*
 * Immutable event carrying one flag that says whether user play is being switched on or off.
 */
package com.velnozo.tetriswallpaper.event;

public final class EnableUserPlayEvent {
    private final boolean enabled;
    public EnableUserPlayEvent(boolean enabled) {
        this.enabled = enabled;
    }
    public final boolean getEnabled() {
        return enabled;
    }
}
