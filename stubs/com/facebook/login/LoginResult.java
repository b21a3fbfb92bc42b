// Stand-in for the Facebook SDK: the outcome of a successful sign-in.
package com.facebook.login;

/**
 * Carries nothing here, unlike the Facebook SDK's LoginResult, which holds the new access token
 * and the granted permissions.
 */
public class LoginResult {
}
