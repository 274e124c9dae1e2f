// Stand-in for Google Sign-In's GoogleSignInOptions (com.google.android.gms.auth.api.signin, from
// play-services-auth, a sign-in service not to be had here): which account data the sign-in asks for.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(
    /** Whether the sign-in asks for the account's email (requestEmail()). */
    internal val requestsEmail: Boolean
) {

    class Builder(options: GoogleSignInOptions) {

        private var requestsEmail = options.requestsEmail

        /** Also asks for the account's email. */
        fun requestEmail(): Builder {
            requestsEmail = true
            return this
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(requestsEmail)
    }

    companion object {
        /** The basic sign-in: the account's id and profile. */
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(requestsEmail = false)
    }
}
