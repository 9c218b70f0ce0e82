/*
 * The sign-in options the login screen lists, in order, each with its label, and the callbacks
 * that a tapped option calls. The agent signs in by e-mail and password or by an enrolment PIN;
 * it has no single sign-on screen, so no option leads to onSsoOptionSelected.
 */
package com.hp.apmagent.adapter;

import com.hp.apmagent.R;

public enum LoginOptions {
    EMAIL(R.string.login_option_email),
    PIN(R.string.login_option_pin);

    final int label;

    LoginOptions(int label) {
        this.label = label;
    }

    /**
     * Implemented by the list's owner (LoginSelectFragment); one method a kind of sign-in.
     */
    public interface LoginOptionCallbacks {

        void onEmailOptionSelected();

        void onSsoOptionSelected();

        void onPinOptionSelected();
    }
}
