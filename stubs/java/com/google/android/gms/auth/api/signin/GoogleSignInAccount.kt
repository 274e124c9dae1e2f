// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms.auth.api.signin, from
// play-services-auth, a sign-in service not to be had here): the signed-in account's data, as the
// sign-in screen's result carried it (see GoogleSignIn).
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String?,
    val displayName: String?
)
