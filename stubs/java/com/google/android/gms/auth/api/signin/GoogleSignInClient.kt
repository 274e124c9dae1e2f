// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth.api.signin, from
// play-services-auth, a sign-in service not to be had here). Its sign-in intent has the action
// GoogleSignIn.ACTION_SIGN_IN; no activity of this app answers it: tests answer it with a result
// (see GoogleSignIn.getSignedInAccountFromIntent).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(
    private val activity: Activity,
    private val options: GoogleSignInOptions
) {

    /** The intent to start for a result; it says whether the email was asked for. */
    fun getSignInIntent(): Intent =
        Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestsEmail)
            .putExtra(GoogleSignIn.EXTRA_CALLER, activity.packageName)

    /** Nothing is kept signed in by this stand-in, so signing out completes at once. */
    fun signOut(): Task<Void> = Tasks.forResult(null)
}
