/*
 * Lets a logged-in user replace two profile photos and upload them to the server, and also
 * registers the device's messaging token. On start it asks for location and storage permissions.
 * Once they are granted, it fetches the Firebase token, subscribes to a topic and posts the token
 * to the server if the user is logged in. The first photo is picked, cropped by UCrop into a temp
 * file and previewed; the second is picked and previewed directly. Both URIs stay in fields until
 * registerMe sends them as one multipart upload, and the upload service reports back through the
 * UploadStatusDelegate callbacks, which restore the Save button or close the activity.
 */
package com.zenbevo.tafutampenzi

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.UUID

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_edit_images.*

import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.UploadServiceSingleBroadcastReceiver
import net.gotev.uploadservice.UploadStatusDelegate

import org.json.JSONArray

/**
 * Implements UploadStatusDelegate so the single-upload receiver built in onCreate can route
 * progress, error, completion and cancel events for the current upload back to this activity.
 */
class EditImagesActivity : AppCompatActivity(), UploadStatusDelegate {
    lateinit var tinyDB: TinyDB
    private lateinit var mAdView: AdView
    /**
     * Holds the first image, first as the picked content URI and then as the cropped file URI once
     * UCrop returns; registerUser uploads whatever it holds at that moment.
     */
    private var filePath: Uri? = null
    /**
     * Holds the second image's picked URI, which is uploaded without cropping.
     */
    private var filePath2: Uri? = null
    /**
     * Created in onCreate; the upload callbacks only dismiss it if it happens to be showing.
     */
    private var progressDialog: ProgressDialog? = null
    private var uploadReceiver: UploadServiceSingleBroadcastReceiver? = null
    val PICK_IMAGE_GALLERY_REQUEST_CODE = 888
    var countriesList: ArrayList<Country> = ArrayList()
    var yearsList: ArrayList<DobYear> = ArrayList()

    /**
     * Request codes passed to the image chooser so onActivityResult can tell which photo slot a
     * result belongs to.
     */
    val PICK_IMGONE_REQUEST = 111
    val PICK_IMGTWO_REQUEST = 112
    val STORAGE_PERMISSION_ONE = 1
    /**
     * Request code for the combined location and storage permission request, matched in
     * onRequestPermissionsResult.
     */
    val LOCATION_REQUEST = 333

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        customBar()
        setContentView(R.layout.activity_edit_images)

        // Built here because onResume dereferences it with !! and always runs after onCreate.
        uploadReceiver = UploadServiceSingleBroadcastReceiver(this)
        tinyDB = TinyDB(this)
        progressDialog = ProgressDialog(this)
        // requestPerms may call getCurrentTokenSend at once, and that reads tinyDB, so tinyDB must
        // be assigned before this call.
        requestPerms()
        initAds()
        btnSave.visibility = (View.VISIBLE)
        imgProfileTwo.visibility = (View.VISIBLE)
    }
    private fun customBar() {
        // The !! throws if the activity's theme provides no support action bar.
        supportActionBar!!.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_share) {
            shareMe()
        }
        // Passes every item to super as well, including after the share chooser has been started.
        return super.onOptionsItemSelected(item)
    }

    private fun shareMe() {
        val sendIntent: Intent = Intent()
        val message: String = getString(R.string.share_message)
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * On Android M and later, requests all three permissions in one dialog when any is missing and
     * leaves the token step to the result callback; when all are held, or on older versions, it
     * goes straight to the token step.
     */
    private fun requestPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this@EditImagesActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                    this@EditImagesActivity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                    this@EditImagesActivity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                    this@EditImagesActivity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // This call is asynchronous, so getCurrentTokenSend is not called here but from
                // onRequestPermissionsResult after a full grant.
                requestPermissions(
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), LOCATION_REQUEST
                )
            } else {
                getCurrentTokenSend()
            }
        } else {
            getCurrentTokenSend()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST) {
            // Location and storage must all be granted for the activity to continue. Any denial
            // closes the activity.
            if (grantResults.size == 0 || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                toastMsg("Please Allow TM to access storage")
                finish()
            }else{
                // A full grant continues along the same path as the case where permissions were
                // already held.
                getCurrentTokenSend()
            }

        }
    }

    private fun toastMsg(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun toastMsgShort(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }


    /**
     * The token Task's listener is attached from a worker thread, but Play services Task listeners
     * run on the main thread by default. The try only covers getting the instance and attaching
     * the listener, not exceptions thrown inside the callback.
     */
    private fun getCurrentTokenSend() {
        thread {
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener<String?> { task ->
                    if (task.isSuccessful()) {
                        FirebaseMessaging.getInstance()
                            .subscribeToTopic(getString(R.string.fcmTopic))
                        // The token is stored even when logged out; it is sent only if the stored
                        // value is non-empty and isLoggedIn is true.
                        val token: String = task.getResult().toString()
                        tinyDB.putString("token", token)
                        if (tinyDB.getString("token") != "" && tinyDB.getBoolean("isLoggedIn")) {
                            sendTokenToServer(token)
                        }
                    }
                })

            } catch (e: Exception) {
            }
        }
    }

    /**
     * POSTs the token and the stored userId as form parameters; the success and error callbacks do
     * nothing, so the outcome is not shown to the user.
     */
    internal fun sendTokenToServer(token: String?) {
        val url: String = Config().baseUrl + "index.php/app/updateToken"
        val requestQueue = AppClass.requestQueue
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url, { response ->
                if (response == "Success") {
                } else {
                }
            },
            Response.ErrorListener { }) {
            override fun getParams(): Map<String, String?> {
                val parameters: MutableMap<String, String?> = HashMap()
                parameters["token"] = token
                parameters["userId"] = tinyDB.getInt("userId").toString()
                return parameters
            }


        }
        // Volley starts with a 50000 ms timeout and allows up to 10 retries; with the default
        // multiplier of 1 each retry doubles the timeout, for example 50 s, then 100 s, then 200
        // s.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(stringRequest)
    }

    private var faceFound: Boolean = true

    /**
     * Takes a View so it can serve as a layout click handler. It disables the button first so a
     * second tap cannot start a duplicate upload; the upload callbacks and the failure branches
     * re-enable it.
     */
    fun registerMe(v: View) {
        btnSave.isEnabled = (false)
        registerUser()
    }

    private fun registerUser() {
        if (faceFound) {
            try {
                // The !! throws if a photo slot was never filled, and the catch below turns that
                // into a toast and re-enables the button.
                val imgPathOne = getPath(filePath!!)
                val imgPathTwo = getPath(filePath2!!)
                val url: String = Config().baseUrl + "index.php/app/editUserProfileImages"
                tinyDB = TinyDB(this@EditImagesActivity)
                // getPath returns "NA" when a URI cannot be turned into a file path, so the upload
                // starts only if both paths resolve.
                if (imgPathOne != "NA" && imgPathTwo != "NA") {
                    // A fresh random ID is given to the receiver so that only broadcasts for this
                    // upload reach the delegate callbacks.
                    val uploadId: String = UUID.randomUUID().toString()
                    uploadReceiver!!.setUploadID(uploadId)
                    // Sends the two files under the form fields imgOne and imgTwo along with
                    // userId, shows a system notification and lets the service retry up to 3
                    // times.
                    MultipartUploadRequest(applicationContext, uploadId, url)
                        .addFileToUpload(imgPathOne, "imgOne")
                        .addFileToUpload(imgPathTwo, "imgTwo")
                        .addParameter("userId", tinyDB.getInt("userId").toString())
                        .setNotificationConfig(UploadNotificationConfig())
                        .setMaxRetries(3)
                        .startUpload()
                    // Switches to the busy state only after startUpload returns without throwing;
                    // onCompleted, onError and onCancelled switch back.
                    progressBar.visibility = (View.VISIBLE)
                    btnSave.visibility = (View.GONE)
                } else {
                    toastMsg("No images attached, try again")
                    btnSave.isEnabled = (true)
                }
            } catch (e: Exception) {
                toastMsg("Failed to send data, try again")
                btnSave.isEnabled = (true)
            }
        } else {
            toastMsg("Face Not Detected In First Photo")

        }
    }

    private fun removeProgress() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    /**
     * Resolves a content URI to a filesystem path through FileUtils, returning the "NA" marker for
     * a null URI or for any exception so callers compare strings instead of catching.
     */
    private fun getPath(uri: Uri?): String {
        if (uri != null) {
            return try {
                FileUtils.getPath(this@EditImagesActivity, uri)
            } catch (e: Exception) {
                "NA"
            }
        }
        return "NA"
    }

    /**
     * Opens a chooser for any image type; the request code travels back unchanged so
     * onActivityResult knows which slot to fill.
     */
    private fun takeImage(requestCode: Int) {
        val imageIntent = Intent()
        imageIntent.type = "image/*"
        imageIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(imageIntent, "Select Photo"), requestCode)
    }

    fun takeImageOne(v: View) {
        takeImage(PICK_IMGONE_REQUEST)
    }

    fun takeImageTwo(v: View) {
        takeImage(PICK_IMGTWO_REQUEST)
    }

    /**
     * Has three branches: picking photo one starts a crop, the crop result replaces photo one and
     * previews it, and picking photo two previews it directly. Cancelled picks and other request
     * codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMGONE_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
            filePath = data.data
            if (filePath == null) {
                Toast.makeText(this@EditImagesActivity, "Select Photo again please", Toast.LENGTH_LONG).show()
            } else {
                try {
                    // getImageFile can throw, for example if the DCIM/Camera folder is missing,
                    // and that lands in the catch with a toast.
                    val destinationUri = Uri.fromFile(getImageFile());
                    openCropActivity(filePath!!, destinationUri!!);
                } catch (e: Exception) {
                    toastMsg("Failed to select Photo, try again")
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            try {
                // From here on filePath points at the cropped file, so the upload sends the
                // cropped version rather than the original pick.
                filePath = UCrop.getOutput(data!!)
                toastMsgShort("Loading photo....")
                // resize(128, 128) with centerInside scales the image to fit inside 128 by 128 and
                // keeps its aspect ratio, so a 480x360 crop is shown as 128x96. A Target is used
                // so that the bitmap is set on imgProfileOne manually.
                Picasso.get()
                    .load(filePath)
                    .placeholder(R.drawable.progress_animation)
                    .resize(128, 128)
                    .centerInside()
                    .into(object : Target {
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            toastMsg("Failed to load image, try again")
                        }

                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            imgProfileOne.setImageBitmap(bitmap)
                        }
                    })
            } catch (e:Exception){
                toastMsg("Failed to Select Photo, try Again")
            }
        } else if (requestCode == PICK_IMGTWO_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
            filePath2 = data.data
            if (filePath2 == null) {
                Toast.makeText(this@EditImagesActivity, "Select Photo again please", Toast.LENGTH_LONG).show()
            } else {
                try {
                    // Loads straight into the ImageView, since photo two has no crop step.
                    Picasso.get()
                        .load(filePath2)
                        .placeholder(R.drawable.progress_animation)
                        .resize(128, 128)
                        .centerInside()
                        .into(imgProfileTwo)
                    btnSave.visibility = (View.VISIBLE)
                    tvProgress.text = "Click SEND Button Now"
                } catch (e: Exception) {
                    toastMsg("Failed to Select Photo, try Again")
                }
            }
        }
    }

    /**
     * Decodes in two passes: first only the bounds, to read the size, then the real bitmap with a
     * power-of-two inSampleSize. Halving continues while both halves stay at least requiredSize.
     * For 1600x1200 and requiredSize 300, it halves to 800x600 and then 400x300, stops because 200
     * is below 300, and uses scale 4.
     */
    fun decodeUri(c: Context, uri: Uri, requiredSize: Int): Bitmap? {
        var scale = 1
        val o = BitmapFactory.Options()
        o.inJustDecodeBounds = true
        c.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, o) }
        var width_tmp = o.outWidth
        var height_tmp = o.outHeight
        while (true) {
            // If the bounds decode fails, outWidth is -1, so -1/2 is 0, which is below any
            // positive requiredSize, and the loop ends with scale 1.
            if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                break
            }
            width_tmp /= 2
            height_tmp /= 2
            scale *= 2
        }
        val o2 = BitmapFactory.Options()
        o2.inSampleSize = scale
        return c.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(
                it,
                null,
                o2
            )
        }
    }
    /**
     * Returns true whenever any active network is reported, without checking that it can actually
     * reach the internet.
     */
    fun isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetwork != null
    }

    /**
     * Skips ads entirely when offline; the AdView lookup and ad request wait inside the
     * initialization callback, so they run only after MobileAds is ready.
     */
    private fun initAds(){
        if (isConnected()){
            MobileAds.initialize(this@EditImagesActivity,
                OnInitializationCompleteListener { status ->
                    mAdView = findViewById(R.id.adViewRegister)
                    val adRequest: AdRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                    mAdView.adListener = object : AdListener(){
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            println("Ad Loaded")
                        }
                    }
                }
            )
        }
    }
    /**
     * Restores the idle UI so the user can press Save again.
     */
    override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) {
        removeProgress()
        btnSave.isEnabled = (true)
        btnSave.visibility = (View.VISIBLE)
        progressBar.visibility = (View.GONE)
        Toast.makeText(applicationContext, "Canceled upload images, try again", Toast.LENGTH_LONG).show()
    }

    override fun onProgress(context: Context?, uploadInfo: UploadInfo?) {
        // progressPercent is the upload service's own percentage; the !! assumes the service
        // always passes upload info.
        tvProgress.text = ("Uploading images, please wait " + uploadInfo!!.progressPercent + "%")
    }

    override fun onError(
        context: Context?,
        uploadInfo: UploadInfo?,
        serverResponse: ServerResponse?,
        exception: Exception?
    ) {
        btnSave.isEnabled = (true)
        btnSave.visibility = (View.VISIBLE)
        progressBar.visibility = (View.GONE)
        if (progressDialog != null) {
            // Dismissing a dialog on a finishing activity can throw, so both conditions are
            // checked first.
            if (progressDialog!!.isShowing && !isFinishing()) {
                progressDialog!!.dismiss()
            }
        }
        tvProgress.text = "Failed to update, please try again"
        Toast.makeText(
            applicationContext,
            "Failed to update, please try again",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Expects the body to be a JSON array of objects, each with status, message and profileImage.
     * Each element is handled in order, and a missing key or a non-array body throws into the
     * catch, which shows a generic failure toast.
     */
    override fun onCompleted(
        context: Context?,
        uploadInfo: UploadInfo?,
        serverResponse: ServerResponse?
    ) {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing && !isFinishing()) {
                progressDialog!!.dismiss()
            }
        }
        if (serverResponse != null) {
            progressBar.setVisibility(View.GONE)
            btnSave.visibility = (View.VISIBLE)
            try {
                val jsonArray = JSONArray(serverResponse.bodyAsString)
                val jsonLength: Int = jsonArray.length()
                if (jsonLength > 0) {
                    for (i in 0 until jsonLength) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        val status: String = jsonObject.getString("status")
                        val alert: String = jsonObject.getString("message")
                        val profileImage: String = jsonObject.getString("profileImage")

                        // SUCCESS stores the new image name and the session flags, then closes the
                        // activity. IMG_UPLOAD_ERROR and FAILED show the server's own message, and
                        // any other status shows a generic one; all three re-enable the button.
                        when (status) {
                            "IMG_UPLOAD_ERROR" -> {
                                btnSave.isEnabled = (true)
                                toastMsg(alert)

                            }
                            "SUCCESS" -> {
                                tinyDB.putString("profileImage", profileImage)
                                tinyDB.putBoolean("isLoggedIn", true)
                                tinyDB.putBoolean("changedImage", true)
                                tinyDB.putString("noImageLimitReached", "No")
                                finish()

                            }
                            "FAILED" -> {
                                toastMsg(alert)
                                btnSave.isEnabled = (true)
                            }
                            else -> {
                                btnSave.isEnabled = (true)
                                toastMsg("Failed to update, please try again")
                            }
                        }

                    }
                } else {
                    // An empty array is treated as a failed upload.
                    toastMsg("Failed to upload images, please try again")
                    btnSave.isEnabled = (true)
                }
            } catch (e: Exception) {
                toastMsg("Failed to upload images, please try again")
                btnSave.isEnabled = (true)
            }
        } else {
            btnSave.isEnabled = (true)
            btnSave.visibility = (View.VISIBLE)
            toastMsg("Failed to Update, please try again")
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while the activity is in the foreground; upload broadcasts that arrive
        // while it is paused do not reach these callbacks.
        uploadReceiver!!.register(this)
    }

    override fun onPause() {
        super.onPause()
        uploadReceiver!!.unregister(this)
    }

    /**
     * Creates an empty file named JPEG_<millis>_<random>.jpg in the public DCIM/Camera folder for
     * UCrop to write into; createTempFile throws if that folder does not exist.
     */
    private fun getImageFile(): File {
        val fileNameInCamera:String = "JPEG_" + System.currentTimeMillis() + "_"
        val storage: File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        return File.createTempFile(fileNameInCamera, ".jpg", storage)
    }

    /**
     * Crops with the source image's aspect ratio and caps the output at 480 by 360 pixels; the
     * result returns to onActivityResult under UCrop.REQUEST_CROP.
     */
    private fun openCropActivity(sourceUri: Uri, destinationUri: Uri) {
        UCrop.of(sourceUri, destinationUri)
            .withMaxResultSize(480, 360)
            .useSourceImageAspectRatio()
            .start(this)
    }

}
