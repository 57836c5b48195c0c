/*
 * Holds a pill pack's total and placebo counts and derives from them the active pill count and the
 * cycle length.
 */
package app.alarms;

public class PillPack {

    protected int totalPills;
    protected int placeboPills;
    protected boolean placeboEnabled;

    public PillPack(int totalPills, int placeboPills, boolean placeboEnabled) {
        this.totalPills = totalPills;
        this.placeboPills = placeboPills;
        this.placeboEnabled = placeboEnabled;
    }

    public int getActivePills() {
        return this.totalPills - placeboPills;
    }

    public int getPlaceboPills() {
        return placeboPills;
    }

    public int getTotalPills() {
        return totalPills;
    }

    public boolean isPlaceboEnabled() {
        return placeboEnabled;
    }

    public int getEffectivePlaceboPills() {
        return placeboEnabled ? placeboPills : 0;
    }

    public int getCycleLength() {
        // Example: with 28 total and 7 placebo pills there are 21 active; the cycle is 28 with
        // placebos enabled and 21 without, while getTotalPills stays 28 either way.
        return getActivePills() + getEffectivePlaceboPills();
    }

}
