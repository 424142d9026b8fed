// Stand-in for the Firebase KTX entry point that `Firebase.firestore` hangs on.
package com.google.firebase.ktx

object Firebase
