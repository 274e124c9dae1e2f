/*
 * Displays one book passed in as a serialized PatrikaPojo under "VAL". The title and content are
 * run through Html.fromHtml and flattened to plain text. The date is followed by bangla_month in
 * parentheses, and the image is loaded by Glide. Storage permissions are requested on every
 * creation, and onResume records whether the app is an external storage manager.
 */
package com.galrito.activity

import android.Manifest
import android.os.Bundle
import android.os.Environment
import android.text.Html
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.galrito.model.PatrikaPojo
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import kotlinx.android.synthetic.main.activity_patrika_details.*

    class PatrikaDetailsActivity : AppCompatActivity() {

        private var network = false
        val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }
        private var isPermissionGranted = false
        lateinit var networkChangeReceiver: NetworkChangeReceiver

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_patrika_details)

            networkChangeReceiver = NetworkChangeReceiver(this)
            network = networkChangeReceiver.isNetworkAvailable()

            // The cast throws if the extra is missing or is of another type.
            val patrika = intent.getSerializableExtra("VAL") as PatrikaPojo

            bookTitle.text = Html.fromHtml(patrika.title).toString()
            date.text = patrika.date + " (" + patrika.bangla_month + ")"
            description.text = Html.fromHtml(patrika.content).toString()
            Glide.with(this)
                .load(patrika.image)
                .into(image)

            // Request code 1. The outcome is read back only through the check in onResume.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                ),
                1
            )


            toolbar.setOnClickListener {
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                finish()
            }
        }

        override fun onResume() {
            super.onResume()
            // The flag is only ever set to true here and never reset.
            if (Environment.isExternalStorageManager()) {
                isPermissionGranted = true
            }
        }
    }
