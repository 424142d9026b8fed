// Stand-in for Firebase Auth's user, as FirebaseAuth.java (the app's own sign-in stand-in) builds it.
package com.google.firebase.auth

class FirebaseUser(val uid: String, val email: String?, val isAnonymous: Boolean)
