/*
 * Shows the details of one entry handed over in the intent and, when the bottom bar is tapped,
 * opens that entry's file from a private app folder, downloading it there first if needed. A tap
 * checks connectivity, then checkFileExistOrNot looks in the RKM subfolder for a file named after
 * the last segment of the URL. A hit goes straight to openFile; a miss shows the loading dialog
 * and starts downloadFile, which streams the file in a background coroutine, then hides the dialog
 * and opens the result on the main thread. The directory field, set in onCreate, is shared by the
 * lookup and the download. A permission result for INITIAL_REQUEST updates isPermissionGranted or
 * asks the user to allow it.
 */
package com.galrito.activity

import android.Manifest
import android.content.ContentValues.TAG
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat

import com.bumptech.glide.Glide
import com.galrito.healper.RoundRectCornerImageView
import com.galrito.model.PatrikaPojo
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.PermissionUtil
import com.galrito.utils.snackbar

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadPatrikaFile : AppCompatActivity() {
    lateinit var directory: File
    private var isPermissionGranted = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Lazy, so the dialog is built on first use, after the activity exists.
     */
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }
    private var network: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrika_details)
        // getDir creates the folder if needed in the app's private storage, under the name
        // app_imageDir.
        directory = ContextWrapper(this).getDir("imageDir", Context.MODE_PRIVATE)
        networkChangeReceiver = NetworkChangeReceiver(this)
        // The download click reads connectivity again.
        network = networkChangeReceiver.isNetworkAvailable()

        // If the extra is missing or of another type, this cast throws and the screen never opens.
        val patrikaPojo = intent.getSerializableExtra("VAL") as PatrikaPojo
        findViewById<TextView>(R.id.bookTitle).text = HtmlCompat.fromHtml(
            patrikaPojo.title, HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // A date of 12-03 with month Chaitra shows as "12-03 (Chaitra)".
        findViewById<TextView>(R.id.date).text = patrikaPojo.date + " (" + patrikaPojo.bangla_month + ")"
        findViewById<TextView>(R.id.description).text =
            Html.fromHtml(patrikaPojo.content).toString()
        Glide.with(this@DownloadPatrikaFile).load(patrikaPojo.image)
            .into(findViewById<RoundRectCornerImageView>(R.id.image))

        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        findViewById<LinearLayout>(R.id.bottmLayout).setOnClickListener {
            onDownloadFileClick(patrikaPojo.epub_file)
        }
    }

    private fun onDownloadFileClick(filePath: String) {
        network = networkChangeReceiver.isNetworkAvailable()
        if (network!!) {
            checkFileExistOrNot(filePath)
        } else {
            findViewById<RelativeLayout>(R.id.contentLayout).snackbar("Please check your internet connection!!!")
        }
    }

    // Opens the cached copy from the RKM folder if present, otherwise downloads it
    private fun checkFileExistOrNot(url: String){
        // Takes everything after the last slash, so a URL ending in /files/book.epub gives
        // book.epub; with no slash, lastIndexOf returns -1 and the whole string is kept.
        val cacheFile = url.substring(url.lastIndexOf("/") + 1)
        val files = File("$directory/RKM/")
        var fileFound = false
        if (!files.exists()) {
            files.mkdirs()
        }
        // An empty folder skips the scan and goes straight to the download.
        if (files.listFiles()!!.isNotEmpty()) {
            for (file in files.listFiles()!!) {
                // Only the exact name counts, so a stored "a.epub.part" is no hit for "a.epub".
                if (file.name == cacheFile) {
                    fileFound = true
                    break
                }
            }
            if (fileFound) {
                openFile("$files/$cacheFile")
            } else {
                loadingDialog.showDialog()
                downloadFile(url)
            }
        }else{
            loadingDialog.showDialog()
            downloadFile(url)
        }
    }

    private fun downloadFile(downloadUrl: String) {
        // Stays empty unless the whole copy finishes; the main-thread block reads it to decide
        // between the error snackbar and opening the file.
        var fPath = ""
        // The coroutine runs on a background dispatcher, so the network and file I/O stay off the
        // main thread.
        GlobalScope.launch {
            try {
                val url = URL(downloadUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()
                // A non-OK status is only logged; reading still goes ahead and may throw, which
                // lands in the catch.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(
                        "@@@ ",
                        "Server returned HTTP " + connection.responseCode + " " + connection.responseMessage
                    )
                }
                // Shadows the field and points at the same RKM folder the lookup scans.
                val directory = File("${this@DownloadPatrikaFile.directory}/RKM/")
                if (!directory.exists()) {
                    directory.mkdirs()
                    Log.e(TAG, "Dir Created")
                }
                val fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1)
                val outputFile = File(directory, fileName)
                // An old copy is deleted; either way FileOutputStream then creates a fresh, empty
                // file.
                if (outputFile.exists()) {
                    outputFile.delete()
                } else {
                    outputFile.createNewFile()
                }

                val fos = FileOutputStream(outputFile)

                val inputStream = connection.inputStream
                val buffer = ByteArray(1024)
                var bytesRead = 0
                // The read result is stored through also before the -1 check, so a 2500-byte body
                // is written as 1024, 1024 and 452 bytes.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    fos.write(buffer, 0, bytesRead)
                }
                fos.close()
                inputStream.close()
                fPath = "$directory/$fileName"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Download Error Exception " + e.message)
                // A partial copy must not stay under the name that counts as cached.
                File("$directory/RKM/", downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1)).delete()
            }
            withContext(Dispatchers.Main) {
                // A screen left during the download has no dialog or view to touch.
                if (isDestroyed) return@withContext
                loadingDialog.hideDialog()
                // When the path is empty, the snackbar shows and the openFile call below returns
                // at once.
                if (fPath.isEmpty()) findViewById<RelativeLayout>(R.id.contentLayout).snackbar("Unable to download the file!")
                openFile(fPath)
            }

        }
    }

    internal fun openFile(path: String) {
        if (path.isEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW)
        // Another app reads the private file through the app's FileProvider.
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.udbodhan.rkm.fileprovider", File(path)), "application/pdf")
        // Lets the app that handles the intent read this one URI without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    companion object {
        /**
         * These permissions belong to the INITIAL_REQUEST code handled in
         * onRequestPermissionsResult.
         */
        private val INITIAL_PERMS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        private const val INITIAL_REQUEST = 1514
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code is passed to super and otherwise ignored.
        when (requestCode) {
            INITIAL_REQUEST -> {
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    isPermissionGranted = true
                } else {
                    Toast.makeText(this, "Please allow permission", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
