// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin, from
// play-services-auth, a sign-in service not to be had here).
// The sign-in screen is whatever answers the client's sign-in intent (action ACTION_SIGN_IN); in tests,
// the test answers it. getSignedInAccountFromIntent reads the account from the result intent's extras
// "email", "displayName" and "id", and fails with ApiException(CANCELED) when there is no result
// intent or it carries no email. Task, Tasks and ApiException are the real play-services classes.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {

    /** The sign-in intent's action. */
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN_STANDIN"

    /** Result extras: the account's email (required), display name and id. */
    const val EXTRA_EMAIL = "email"
    const val EXTRA_DISPLAY_NAME = "displayName"
    const val EXTRA_ID = "id"

    /** Sign-in intent extras: whether the email was asked for, and the caller's package. */
    const val EXTRA_REQUEST_EMAIL = "requestEmail"
    const val EXTRA_CALLER = "caller"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(activity, options)

    /** The account that the sign-in screen's result carries; cancelled without one. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
        if (data == null || email.isNullOrEmpty()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        }
        return Tasks.forResult(
            GoogleSignInAccount(
                id = data.getStringExtra(EXTRA_ID),
                email = email,
                displayName = data.getStringExtra(EXTRA_DISPLAY_NAME)
            )
        )
    }
}
