/*
 * Keeps the signed-in user in memory on one shared instance. Each sign-in method replaces that
 * user at once and returns a Task already holding the result, and signOut clears it; no call
 * checks the password.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    /**
     * Only instance, so every caller of getInstance reads and writes the same user field.
     */
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser user = null;
    public static FirebaseAuth getInstance() { return INSTANCE; }
    public FirebaseUser getCurrentUser() { return user; }

    /**
     * Sets the current user from the given account data.
     */
    public void setApiUser(String userId, String email, boolean isAnonymous) {
        // A null or empty userId becomes "user", and a null email becomes "".
        user = new FirebaseUser(
                (userId != null && userId.length() > 0) ? userId : "user",
                email != null ? email : "",
                isAnonymous
        );
    }

    public Task<AuthResult> signInAnonymously() {
        user = new FirebaseUser("guest", "", true);
        return new Task<>(new AuthResult(user));
    }
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        user = new FirebaseUser(
                (email != null ? email.replaceAll("[^A-Za-z0-9]", "_") : "user"),
                email,
                false
        );
        return new Task<>(new AuthResult(user));
    }
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        user = new FirebaseUser(
                (email != null ? email.replaceAll("[^A-Za-z0-9]", "_") : "user"),
                email,
                false
        );
        return new Task<>(new AuthResult(user));
    }
    /**
     * Sends nothing and returns a Task holding null.
     */
    public Task<Void> sendPasswordResetEmail(String email) { return new Task<>(null); }
    /**
     * getCurrentUser returns null from here until the next sign-in.
     */
    public void signOut() { user = null; }
}
