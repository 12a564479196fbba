/*
 * Callbacks for register, login and skip clicks on the login screens.
 */
package com.quavetro.sdk.user;

public interface EtvLoginInteractionListener {

    public void onRegister();
    public void onLogin();
    public void onSkip();

}
