package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x session state; the code names the type only.
 */
public enum SessionState {
}
