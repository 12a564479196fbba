/*
 * Lazily created singleton with no state of its own; getInstance builds the one instance on its
 * first call and returns that object afterwards.
 */
package com.quavetro.sdk.ab;

public class EtvAbTestManager {

    private static EtvAbTestManager mInstance;

    private EtvAbTestManager() {

    }

    public static EtvAbTestManager getInstance() {
        if (mInstance == null) {
            mInstance = new EtvAbTestManager();
        }
        return mInstance;
    }

}
