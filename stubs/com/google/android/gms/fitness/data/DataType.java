// A plain stand-in for Google Fit's DataType, which is not served here (Google Fit is not on Maven Central).
package com.google.android.gms.fitness.data;

/**
 * A kind of fitness data, named as Google Fit names it. The scope group is the part of the Fitness
 * OAuth scope that covers the type ("activity" gives .../auth/fitness.activity.read).
 */
public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", "activity");

    private final String name;
    private final String scopeGroup;

    DataType(String name, String scopeGroup) {
        this.name = name;
        this.scopeGroup = scopeGroup;
    }

    public String getName() {
        return name;
    }

    public String getScopeGroup() {
        return scopeGroup;
    }

    /** The known type with this name, or null. */
    static DataType forName(String name) {
        return TYPE_STEP_COUNT_DELTA.name.equals(name) ? TYPE_STEP_COUNT_DELTA : null;
    }
}
