/*
 * Stand-in for Google Sign-In (a sign-in service, not rebuilt).
 */
package com.google.android.gms.common.api;

public final class Scope {
}
