/*
 * Sign-up screen that checks name, email, password and confirmation in a fixed order, then hands
 * the fields to a SignupPresenter built with a SignupInterceptor and with this activity as its
 * SignupVIew. The activity implements the view methods for progress, errors and the server reply.
 * Separate TextWatchers recolor each field's layout green or red while typing, using looser
 * thresholds than the checks run on a tap. navigateToMain parses the JSON reply, stores the
 * session through SessionManager and clears the task before opening DashboardActivity. Network
 * availability is read in onCreate and read again on each sign-up tap.
 */
package com.galrito.signup_mvp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import cn.pedant.SweetAlert.SweetAlertDialog

import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import com.udbodhan.rkm.R

import kotlinx.android.synthetic.main.activity_sign_up.*

import org.json.JSONException
import org.json.JSONObject

class SignUpActivity : AppCompatActivity(), SignupVIew {

    lateinit var signuppresenter: SignupPresenter
    lateinit var sessionManager: SessionManager
    lateinit var loadingDialog: LoadingDialog
    /**
     * Nullable but always assigned a non-null value here, so the later !! relies on
     * isNetworkAvailable never returning null.
     */
    internal var network: Boolean? = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        // Passing this gives the presenter the SignupVIew whose showProgress, hideProgress,
        // setSignUpError and navigateToMain are implemented below.
        signuppresenter = SignupPresenter(this, SignupInterceptor())
        sessionManager = SessionManager(this)
        loadingDialog = LoadingDialog(this)
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        // Closes this screen to return to whatever opened it, with the left_in/right_out
        // transition.
        login.setOnClickListener {

            overridePendingTransition(R.anim.left_in, R.anim.right_out)
            finish()
        }

        // The checks stop at the first failure, which sets an error and focus on that field; for
        // example, a filled name with an empty email shows only the email error. A request is sent
        // only when every check passes and the network is available.
        signup.setOnClickListener {

            if (name.text.toString().length == 0) {
                name.setError("Please Enter Name")
                name.requestFocus()
                // Only the name branch also paints its layout red; the other failures rely on the
                // field error alone.
                nameLayout.setBackgroundResource(R.drawable.rectangle_red)

            } else if (etEmail.text.toString().length == 0) {
                etEmail.setError("Please Enter Email")
                etEmail.requestFocus()
            } else if (!isValidEmail(etEmail.text.toString())) {

                etEmail.setError("Please Enter Valid Email")
                etEmail.requestFocus()

            } else if (etPassword.text.toString().length == 0) {
                etPassword.setError("Please Enter Password")
                etPassword.requestFocus()
            } else if (etPassword.text.toString().length < 6) {
                etPassword.setError("The password must be of minimum 6 character")
                etPassword.requestFocus()
            } else if (etConfirmPassword.text.toString().length == 0) {
                etConfirmPassword.setError("Please Enter Confirm Password")
                etConfirmPassword.requestFocus()
            } else if (etPassword.text.toString() != etConfirmPassword.text.toString()) {
                etConfirmPassword.setError("Password & Confirm Password not same")
                etConfirmPassword.requestFocus()
            } else {


                // network is read again at the tap.
                network = networkChangeReceiver.isNetworkAvailable()
                if (network!!) {
                    var email: String = etEmail.text.toString()
                    var name: String = name.text.toString()
                    var password: String = etPassword.text.toString()
                    var etRef: String = etRef.text.toString()
                    // Reads the device key from a fresh SessionManager; the !! throws a
                    // NullPointerException if no key is stored, so one must exist before sign-up.
                    var deviceKey: String = SessionManager(this).keyDeviceKey!!
                    // Argument order matters: email, name, password, an empty string, the referral
                    // text, the device key, the literal "normal" and this.
                    signuppresenter.validateCredentials(
                        email,
                        name,
                        password,
                        "",
                        etRef,
                        deviceKey,
                        "normal",
                        this
                    )
                } else {
                    snackbar(contentLayout, "Please check your internet connection!!!")
                }

            }

        }


        // Shows the password as plain text; the input type is the same in both toggles, so only
        // the transformation method decides whether it is masked, and setSelection keeps the
        // cursor at the end.
        showpass.setOnClickListener {


            etPassword.inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance())
            etPassword.setSelection(etPassword.text.length)
            // Exactly one of showpass and hisdepass stays visible, so each tap flips the pair.
            hisdepass.setVisibility(View.VISIBLE)
            showpass.setVisibility(View.GONE)


        }
        hisdepass.setOnClickListener {


            etPassword.inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance())
            etPassword.setSelection(etPassword.text.length)

            hisdepass.setVisibility(View.GONE)
            showpass.setVisibility(View.VISIBLE)


        }

        // Same show/hide toggle as above, applied to the confirmation field with its own icon
        // pair.
        showpass2.setOnClickListener {


            etConfirmPassword.inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etConfirmPassword.setTransformationMethod(
                SingleLineTransformationMethod.getInstance()
            )
            etConfirmPassword.setSelection(etConfirmPassword.text.length)

            hisdepass2.setVisibility(View.VISIBLE)
            showpass2.setVisibility(View.GONE)


        }
        hisdepass2.setOnClickListener {


            etConfirmPassword.inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etConfirmPassword.setTransformationMethod(
                PasswordTransformationMethod.getInstance()
            )
            etConfirmPassword.setSelection(etConfirmPassword.text.length)

            hisdepass2.setVisibility(View.GONE)
            showpass2.setVisibility(View.VISIBLE)


        }

        // Name turns green at 3 or more characters, although a tap only rejects an empty name.
        name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().length >= 3) nameLayout.setBackgroundResource(R.drawable.rectangle_green)
                else {
                    nameLayout.setBackgroundResource(R.drawable.rectangle_red)
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Uses the same isValidEmail as the tap check, so a green email layout means the
                // email will pass that check.
                if (this@SignUpActivity.isValidEmail(s.toString())) emailLayout.setBackgroundResource(
                    R.drawable.rectangle_green
                )
                else {
                    emailLayout.setBackgroundResource(R.drawable.rectangle_red)
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })


        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Green from 4 characters, so a 4- or 5-character password looks valid here but
                // fails the 6-character check on tap.
                if (s.toString().length >= 4) passwordLayout.setBackgroundResource(R.drawable.rectangle_green)
                else {
                    passwordLayout.setBackgroundResource(R.drawable.rectangle_red)
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        etConfirmPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Compares against the password's current text; editing the password afterwards does
            // not recolor this layout, because the password watcher only touches passwordLayout.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0 && s.toString() == etPassword.text.toString())
                    passwordLayout2.setBackgroundResource(R.drawable.rectangle_green)
                else {
                    passwordLayout2.setBackgroundResource(R.drawable.rectangle_red)
                }

            }
        })

        // Tapping the toolbar also closes the screen, but with the opposite right_in/left_out
        // transition.
        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target)
            .matches()
    }


    override fun showProgress() {
        loadingDialog.showDialog()
    }

    override fun hideProgress() {
        loadingDialog.hideDialog()
    }

    /**
     * The same message is shown twice, as a toast and as a snackbar.
     */
    override fun setSignUpError(errResponse: String) {
        toast(this, errResponse)
        snackbar(contentLayout, errResponse)
    }

    /**
     * Expects a JSON object with an integer status. With status 1 it reads user_id, refcode and
     * token from the first element of the result array; otherwise result is read as a message
     * string. Malformed JSON or a missing key throws JSONException and shows the generic snackbar;
     * for example {"status":0,"result":"taken"} shows "taken".
     */
    override fun navigateToMain(response: String) {
        try {
            val json = JSONObject(response)
            // opt returns null instead of throwing, so logging cannot fail before the status
            // check.
            Log.d("User_details", "status=" + json.opt("status"))
            if (json.getInt("status") == 1) {

                val userId = json.getJSONArray("result").getJSONObject(0).getString("user_id")
                // Username and display name both come from the typed name, and the email from the
                // field rather than the reply.
                val userName: String = name.text.toString()
                val displayName: String = name.text.toString()
                val email: String = etEmail.text.toString()
                val refCode = json.getJSONArray("result").getJSONObject(0).getString("refcode")
                val token = json.getJSONArray("result").getJSONObject(0).getString("token")

                // Marks the user logged in; the sixth argument is passed as an empty string.
                sessionManager.setLogin(
                    true, userId,
                    userName, displayName, email, "", refCode, token
                )
                toast(this, "Your registration is successful")

                startActivity(Intent(this, DashboardActivity::class.java))
                overridePendingTransition(R.anim.left_in, R.anim.right_out)
                // finishAffinity finishes this activity and those below it in the task, so Back
                // from the dashboard does not return to sign-up.
                finishAffinity()
            } else {
                snackbar(
                    (contentLayout),
                    json.getString("result")
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            snackbar(contentLayout, "Unable to register!")
        }
    }


    /**
     * Builds a success dialog that cannot be cancelled, so PROCEED is the only way out.
     */
    private fun showPopup(message: String) {

        val sweetAlertDialog = SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
        sweetAlertDialog.titleText = getString(R.string.app_name)
        sweetAlertDialog.setCancelable(false)
        sweetAlertDialog.contentText = message
        sweetAlertDialog.setConfirmText("PROCEED")
        // PROCEED dismisses the dialog and then does the same dashboard navigation and task
        // clearing as a successful navigateToMain.
        sweetAlertDialog.setConfirmClickListener { sDialog ->
            sDialog!!.dismissWithAnimation()

            startActivity(Intent(this, DashboardActivity::class.java))
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
            finishAffinity()
        }
        sweetAlertDialog.show()
    }
}
