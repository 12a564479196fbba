package com.quavetro.sdk;

/**
 * Definition of extended manifest properties.
 */
public final class Manifest {

    /**
     * Basic permissions exposed by Endless TV under pre-determined custom manifest properties.
     */
    public final static class permission {

        /**
         * Permission for the device to receive Endless C2D Google Cloud Messaging messages.
         */
        public static final String C2D_MESSAGE = "com.quavetro.permission.C2D_MESSAGE";
    }
}
