package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's Google provider. The sign-in stand-in's id token is the
 * account's "e-mail\nname".
 */
public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        String[] parts = idToken.split("\n", 2);
        return new AuthCredential(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
