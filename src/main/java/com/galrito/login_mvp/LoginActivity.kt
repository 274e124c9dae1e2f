/*
 * Runs the login screen. It checks the email and password fields, and if the network flag allows,
 * passes them to LoginPresenter; Google sign-in instead hands the account's email and name to
 * SignupPresenter. The activity implements LoginView and SignupVIew, so presenter results come
 * back through showProgress, hideProgress, the error callbacks, navigateToHome and navigateToMain.
 * Those navigate methods parse the server JSON, store the session through SessionManager, open
 * DashboardActivity and clear the task. The network flag is read once in onCreate. The Google name
 * and email are kept in fields between updateUI and navigateToMain.
 */
package com.galrito.login_mvp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.util.Patterns
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.galrito.activity.ForgotPasswordActivity
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.signup_mvp.SignUpActivity
import com.galrito.signup_mvp.SignupInterceptor
import com.galrito.signup_mvp.SignupPresenter
import com.galrito.signup_mvp.SignupVIew
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import com.udbodhan.rkm.R

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity(),LoginView, SignupVIew {

    /**
     * Created in onCreate; showProgress and hideProgress unwrap it with !!, so they must not run
     * before onCreate.
     */
    private var loadingDialog: LoadingDialog?=null
    lateinit var signuppresenter: SignupPresenter
    lateinit var loginPresenter: LoginPresenter
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Assigned only in onCreate, so connectivity changes after the screen opens do not affect the
     * login button or the Google path.
     */
    internal var network:Boolean?=false
    lateinit var sessionManager: SessionManager
    val EMAIL: String ="email"
    val NAME: String ="name"

    val TAG = "LoginActivity"
    /**
     * Filled from the Google account in updateUI and read back in navigateToMain, whose response
     * supplies only the id, refcode and token.
     */
    private var userName =""
    private var userEmail =""


    /**
     * Request code passed to startActivityForResult for Google sign-in and matched in
     * onActivityResult.
     */
    private val RC_SIGN_IN: Int = 1 //for google login
    private val RC_FB_IN: Int = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        //google intialisation
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        // Kept local, but the Google button listener and the sign-out block below both capture it.
        var mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        sessionManager = SessionManager(this)

        loadingDialog = LoadingDialog(this)
        networkChangeReceiver = NetworkChangeReceiver(this)

        network = networkChangeReceiver.isNetworkAvailable()

        loginPresenter = LoginPresenter(this, LoginInteractor())
        signuppresenter = SignupPresenter(this,SignupInterceptor())

        //forgot pass
        forgot_pass.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }

        //link to signup page
        signup.setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }

        login.setOnClickListener {
            // Checks run in order, and only the first failure is marked. Empty email, then email
            // format, then empty password. For example, "abc" with any password fails the format
            // check.
            if(etEmail.text.toString().length == 0) {
                etEmail.error = "Please enter email id"
                etEmail.requestFocus()
                emailLayout.setBackgroundResource(R.drawable.rectangle_red)
            } else if(!isValidEmail(etEmail.text.toString())) {
                emailLayout.setBackgroundResource(R.drawable.rectangle_red)
                etEmail.error = "Please enter a valid email id"
                etEmail.requestFocus()
            } else if (etPassword.text.toString().length == 0) {
                passLayout.setBackgroundResource(R.drawable.rectangle_red)
                etPassword.error = "Please enter password"
                etPassword.requestFocus()
            } else{
                // Without network, no request is sent and only a toast is shown.
                if (network!!){
                    loginPresenter.validateCredentials(etEmail.text.toString(), etPassword.text.toString(),this)
                }else {
                    toast(this, "Please check your internet connection!!!")
                }
            }
        }

        /*OPEN HIDE PASSWORD CODE OPEN STARTS*/
        showpass.setOnClickListener {
            // Both toggles set the same inputType, so only the transformation method decides
            // whether the password is masked.
            etPassword.inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etPassword.transformationMethod = SingleLineTransformationMethod.getInstance()
            // Moves the cursor back to the end of the text after the transformation changes.
            etPassword.setSelection(etPassword.text.length)
            // The two icons swap visibility, so only the one for the opposite action shows.
            hisdepass.visibility = View.VISIBLE
            showpass.visibility = View.GONE
        }

        hisdepass.setOnClickListener {
            etPassword.inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            etPassword.setSelection(etPassword.text.length)
            hisdepass.visibility = View.GONE
            showpass.visibility = View.VISIBLE
        }

        /*OPEN HIDE PASSWORD CODE OPEN ENDS*/


        //google login code
        googleSignIn.setOnClickListener(){
            val signInIntent = mGoogleSignInClient.getSignInIntent()
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        etEmail.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The border colour depends on length alone. "ab" turns red and "abc" turns green,
                // even though the login button would still reject "abc" as an invalid email.
                if (s.toString().length >= 3){
                    emailLayout.setBackgroundResource(R.drawable.rectangle_green)
                }else {
                    emailLayout.setBackgroundResource(R.drawable.rectangle_red)
                }
            }
        })

        etPassword.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The password border turns green at four characters. The login button only
                // requires it to be non-empty.
                if (s.toString().length >=4){
                    passLayout.setBackgroundResource(R.drawable.rectangle_green)
                }else {
                    passLayout.setBackgroundResource(R.drawable.rectangle_red)
                    }
            }
        })

        // Sign out any leftover Google account when not logged in
        if (!intent.hasExtra("FROM")) {
            // Runs only when the activity was started without a "FROM" extra and no session is
            // stored. It uses a fresh SessionManager rather than the field. The completion
            // listener is empty, so the sign-out runs asynchronously and nothing waits for it.
            if (!SessionManager(this).checkLogin()) {
                mGoogleSignInClient.signOut()
                    .addOnCompleteListener(this) {
                    }
            }

        }

    }

    private fun isValidEmail(target: CharSequence): Boolean {
        // The emptiness test comes first, so an empty value is rejected before the pattern runs.
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target)
            .matches()
    }

    override fun showProgress() {
        loadingDialog!!.showDialog()
    }

    override fun hideProgress() {
        loadingDialog!!.hideDialog()
    }

    /**
     * Shows the message twice, as a toast and as a snackbar on contentLayout.
     */
    override fun setSignUpError(errResponse: String) {
        toast(this,errResponse)
        snackbar(contentLayout,errResponse)
    }

    /**
     * On status 1, reads user_id, refcode and token from the first element of the "result" array.
     * Name and username both come from the Google display name, and the email from the Google
     * email. Any other status shows "result" as the message. A missing key, an empty array or
     * malformed JSON raises JSONException, which is reported as "Unable to Login!".
     */
    override fun navigateToMain(response: String) {
        try {
            val jsonObject = JSONObject(response)
            if(jsonObject.getInt("status") == 1){
                val id = jsonObject.getJSONArray("result").getJSONObject(0).getString("user_id")
                val name = userName
                val username = userName
                val email = userEmail
                val refcode = jsonObject.getJSONArray("result").getJSONObject(0).getString("refcode")
                val token = jsonObject.getJSONArray("result").getJSONObject(0).getString("token")

                sessionManager.setLogin(true, id, username, name, email, "", refcode, token)
                startActivity(Intent(this, DashboardActivity::class.java))
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                // Finishes this activity and any below it in the task, so Back from the dashboard
                // does not return to login.
                finishAffinity()
            }else {
                snackbar(contentLayout, jsonObject.getString("result"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            snackbar(contentLayout, "Unable to Login!")
        }
    }

    override fun setLoginError(errResponse: String) {
        snackbar(contentLayout, errResponse)
    }

    /**
     * Here "result" is a single object. display_name is stored as username and user_nicename as
     * name. A status other than 1 shows a fixed message instead of the server's text.
     */
    override fun navigateToHome(response: String) {
        try {
            val jsonObject = JSONObject(response)
            if(jsonObject.getInt("status") == 1){
                val id = jsonObject.getJSONObject("result").getString("id")
                val username = jsonObject.getJSONObject("result").getString("display_name")
                val name = jsonObject.getJSONObject("result").getString("user_nicename")
                val email = jsonObject.getJSONObject("result").getString("user_email")
                val refcode = jsonObject.getJSONObject("result").getString("refcode")
                val token = jsonObject.getJSONObject("result").getString("token")
                // Same argument order as in navigateToMain: id, username, name, email, an empty
                // string, refcode, token.
                sessionManager.setLogin(true, id, username, name, email, "", refcode, token)
                startActivity(Intent(this, DashboardActivity::class.java))
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                finishAffinity()
            }else {
                snackbar(contentLayout, "Invalid credentials, please try again!")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            snackbar(contentLayout, "Unable to login!")
        }
    }

    /*
     Show a message dialog and navigate to the dashboard
     */

    private fun showPopup(message: String){

        val dialog = SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
        dialog.setTitleText(getString(com.hbb20.R.string.app_name))
        // Not cancelable, so the PROCEED button is the only way out. It opens the dashboard and
        // clears the task.
        dialog.setCancelable(false)
        dialog.setContentText(message)
        dialog.setConfirmText("PROCEED")
        dialog.setConfirmClickListener {
            it.dismissWithAnimation()
            startActivity(Intent(this, DashboardActivity::class.java))
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            finishAffinity()
        }
        dialog.show()
    }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the Google request code is handled; other results just go to super.
        if (requestCode == RC_SIGN_IN) {

            // A cancelled or failed sign-in gives a task whose getResult throws ApiException,
            // which handleSignInResult catches.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task)


        }


    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // Passing ApiException::class rethrows that exception type directly so the catch below
            // sees it.
            val account = completedTask.getResult(ApiException::class.java)

            // Signed in successfully, show authenticated UI.
            updateUI(account)
        }
        catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            toast(this, "Unable google login!")
        }
    }

    private fun updateUI(account: GoogleSignInAccount?) {
        if (account == null) {
            toast(this, "Unable fetch data")
        } else {
            // Email was requested in the GoogleSignInOptions built in onCreate. A null display
            // name or email would throw here, before any network call.
            userName = account.displayName!!
            userEmail = account.email!!
            if (network!!){
                // Sends email, display name, three empty strings, the stored device key and
                // "google" to the signup presenter. Its outcome returns through the SignupVIew
                // callbacks.
                signuppresenter.validateCredentials(account.email!!,account.displayName!!,"","","",SessionManager(this).getKeyDeviceKey()!!,"google",this)
            }else {
                snackbar(contentLayout,"Please check your internet connection!!!")
            }

        }
    }

}
