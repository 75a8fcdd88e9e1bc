/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the package
 * registry does not serve. Only the members this app calls. Sign-in is not rebuilt: there is no
 * signed-in user until a sign-in screen gives one, and signOut() clears it.
 */
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    /**
     * Sign-in is not rebuilt: a well-formed e-mail with a non-blank password is signed in locally,
     * with a uid that stays the same for that e-mail, and becomes currentUser. A malformed e-mail or
     * a blank password is refused with an IllegalArgumentException.
     */
    fun signInWithEmailAndPassword(email: String, password: String): FirebaseUser {
        require(android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) { "The email address is badly formatted." }
        require(password.isNotBlank()) { "The password is empty." }
        return FirebaseUser(java.util.UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString(), email).also { currentUser = it }
    }

    companion object {
        /** Kept in a static field, so tests can drop it to start from a fresh service. */
        private var default: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = default ?: FirebaseAuth().also { default = it }
    }
}

/** A signed-in user as the app reads it. */
class FirebaseUser internal constructor(val uid: String, val email: String?, val isAnonymous: Boolean = false)
