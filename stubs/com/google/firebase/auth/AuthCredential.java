package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's credential: the Google account it signs in. */
public class AuthCredential {
    final String email, name;

    AuthCredential(String email, String name) {
        this.email = email;
        this.name = name;
    }
}
