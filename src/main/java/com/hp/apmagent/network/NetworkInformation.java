/*
 * Holds one snapshot of network state: five independent yes/no flags and an integer
 * restrict-background status. Callers fill it through the six-argument constructor or the setters
 * and read it back through the getters. The class itself never derives one flag from another. For
 * example, it allows isWifi and isCellular to both be true, or isConnected to be false while
 * isWifi is true.
 */
package com.hp.apmagent.network;

public final class NetworkInformation {
    private boolean isRoaming;

    private boolean isConnected;

    private boolean isWifi;

    private boolean isCellular;

    private boolean isMetered;

    /**
     * Stored as a raw int that no method here checks or interprets, so any value is accepted.
     */
    private int restrictBackgroundStatus;

    public NetworkInformation() {
        // Every flag starts false and the status starts at 0, so a fresh instance reads as offline
        // until it is filled in.
        this(false, false, false, false, false, 0);
    }

    public NetworkInformation(boolean isRoaming, boolean isConnected, boolean isWifi, boolean isCellular, boolean isMetered, int restrictBackgroundStatus) {
        this.isRoaming = isRoaming;
        this.isConnected = isConnected;
        this.isWifi = isWifi;
        this.isCellular = isCellular;
        this.isMetered = isMetered;
        this.restrictBackgroundStatus = restrictBackgroundStatus;
    }

    public final void setRestrictBackgroundStatus(int restrictBackgroundStatus) {
        this.restrictBackgroundStatus = restrictBackgroundStatus;
    }

    public final void setRoaming(boolean roaming) {
        this.isRoaming = roaming;
    }

    public final boolean isRoaming() {
        return isRoaming;
    }

    public final void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public final boolean isConnected() {
        return isConnected;
    }

    public final void setWifi(boolean wifi) {
        this.isWifi = wifi;
    }

    public final boolean isWifi() {
        return isWifi;
    }

    public final void setCellular(boolean cellular) {
        this.isCellular = cellular;
    }

    public final boolean isCellular() {
        return isCellular;
    }

    public final void setMetered(boolean metered) {
        this.isMetered = metered;
    }

    public final boolean isMetered() {
        return isMetered;
    }

    public final int getRestrictBackgroundStatus() {
        return restrictBackgroundStatus;
    }

    @Override
    public String toString() {
        // Puts each field on its own line between brackets, in declaration order.
        return "NetworkInformation[\nisRoaming = " + isRoaming + "\nisConnected = " + isConnected + "\nisWifi = " + isWifi + "\nisCellular = " + isCellular + "\nisMetered = " + isMetered + "\nrestrictBackgroundStatus = " + restrictBackgroundStatus + "\n]";
    }
}
