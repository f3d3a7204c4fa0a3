/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the signed-in account that the
 * sign-in screen returned.
 */
package com.facebook;

import android.os.Bundle;

public class AccessToken {
    final Bundle account;

    public AccessToken(Bundle account) {
        this.account = account;
    }
}
