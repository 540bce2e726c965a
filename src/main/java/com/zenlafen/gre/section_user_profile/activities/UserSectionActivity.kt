/*
 * Shows the user's profile screen: the session email, a goal list driven by a view model, and a
 * round profile picture kept in app-private storage. To change the picture, the user picks the
 * camera (after a permission check) or the gallery. onActivityResult then decodes the image and
 * straightens it by its EXIF orientation. uploadProfileBitmap writes it as a JPEG into a temporary
 * file and hands that path to S3Uploader. The temporary and committed files sit in one directory
 * under filesDir, and the upload result either renames the temporary file onto the committed name
 * or deletes it. The camera must have written the temporary file before its result is read,
 * because the capture intent returns no image data.
 */
package com.zenlafen.gre.section_user_profile.activities

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.zenlafen.gre.R
import app.belnofen.DrillDialog
import app.nav.listener.PositionListener
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.IntercomHelper
import com.zenlafen.gre.helpers.SessionStore
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo500
import app.network.NetworkCaller
import com.zenlafen.gre.section_generic.activities.CancelSubscription
import app.progress.adapter.ProgressAdapter as UserRecyclerAdapter
import app.profile.goal.ResultCallback
import app.profile.goal.S3Uploader
import app.profile.goal.UserProfileViewModel as UserViewModel

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

class UserSectionActivity : AppCompatActivity() {
    /**
     * The request codes keep results apart: 0 and 1 route onActivityResult to the camera or
     * gallery branch, and 2 matches the camera permission reply.
     */
    private var cameraRequestCode = 0
    private val galleryRequestCode = 1
    private val permissionRequestCode = 2
    /**
     * Assigned in onCreate before the adapter and observer use it; onDestroy disposes its
     * subscriptions through it.
     */
    lateinit var model: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_section)
        loadProfileImage()

        findViewById<ImageView>(R.id.back_button).setOnClickListener(View.OnClickListener {
            onBackPressed()
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_left_out)
        })

        findViewById<ImageView>(R.id.cancel_subscription_button).setOnClickListener(View.OnClickListener {
            val intent = Intent(this, CancelSubscription::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
        })

        // The provider scopes the model to this activity, so a recreated activity receives the
        // same instance.
        model = ViewModelProviders.of(this).get(UserViewModel::class.java)
        findViewById<RecyclerView>(R.id.rv_container).run {
            // The trailing lambda receives the goal the user picked. It posts a body like
            // {"user_goal": value} as request 8, whose reply is ignored, and updates Intercom at
            // once without waiting for that reply.
            adapter = UserRecyclerAdapter(model, this@UserSectionActivity) {
                val body = JSONObject()
                body.put("user_goal", it)
                NetworkCaller(this@UserSectionActivity).sendRequest(8, NoOpResponseCallback(),
                        body.toString())
                IntercomHelper.updateGoal(it)
            }
        }

        // Each emission resets the layout manager and redraws every row. The observer goes with this
        // activity.
        model.getItemsLiveData().observe(this, Observer {
            findViewById<RecyclerView>(R.id.rv_container).run {
                layoutManager = LinearLayoutManager(this@UserSectionActivity)
                (adapter as UserRecyclerAdapter).notifyDataSetChanged()
            }
        })


        // Shows the email kept in the session store at a fixed 16sp size.
        findViewById<TextViewMuseo500>(R.id.email_text_view).run {
            text = SessionStore.getEmail(this@UserSectionActivity)
            textSize = 16f
        }

        // Tapping the picture is the only way into the camera and gallery flow.
        findViewById<ImageView>(R.id.userProfileImage).setOnClickListener {
            showImageSourceDialog()
        }

        findViewById<ImageView>(R.id.chat_button).setOnClickListener(ShowMessengerClickListener)
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the activity is torn down for good; a recreated
        // activity (e.g. on rotation) keeps the model and its loading.
        if (!isChangingConfigurations) model.getDisposables().dispose()
        super.onDestroy()
    }

    /**
     * Asks for CAMERA only while it is denied, and the reply arrives in
     * onRequestPermissionsResult, which opens the camera on a grant; when the permission is
     * already held, the camera opens directly.
     */
    private fun requestCameraAccess() {
        if (ContextCompat.checkSelfPermission(this@UserSectionActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this@UserSectionActivity, arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
        } else {
            launchCameraIntent()
        }
    }

    private fun pickImageFromGallery() {
        // Accepts any image type through a chooser, and the picked content URI comes back in
        // onActivityResult under galleryRequestCode.
        intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), galleryRequestCode)
    }

    /**
     * Root of every profile image path used here; filesDir is private to the app.
     */
    private fun getFilesDirectory(): File {
        return ContextWrapper(applicationContext).filesDir
    }

    /**
     * Shows the committed profile image if it exists, otherwise the default drawable; any
     * exception while building the path or loading also falls back to the default.
     */
    private fun loadProfileImage() {
        try {
            val file = File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.profileImageName)
            if (!file.parentFile.exists()) {
                file.parentFile.mkdir()
            }

            // Both caches are skipped because a new upload replaces the file at the same path, and
            // a cached copy would keep showing the old picture.
            if (file.exists()) {
                Glide.with(this).load(file)
                        .apply(RequestOptions.circleCropTransform().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(findViewById<ImageView>(R.id.userProfileImage))
            } else {
                Glide.with(this).load(resources.getDrawable(R.drawable.user_section_default_profile_pic))
                        .into(findViewById<ImageView>(R.id.userProfileImage))
            }
        } catch (e: Exception) {
            Glide.with(this).load(resources.getDrawable(R.drawable.user_section_default_profile_pic))
                    .into(findViewById<ImageView>(R.id.userProfileImage))
            e.printStackTrace()
        }
    }

    private fun hasSavedProfileImage(): Boolean {
        return File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.profileImageName).exists()
    }

    /**
     * The package: URI opens this app's own details page in system settings, where the camera
     * permission can be granted by hand; NEW_TASK starts that page outside this activity's task.
     */
    private fun openAppSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    }

    /**
     * Dims the picture and shows the spinner, writes the bitmap to the temporary file, then
     * uploads that path. RESULT_SUCCESS commits the file, RESULT_FAILED and RESULT_ERROR delete
     * it, and RESULT_PAUSED and RESULT_SAVED leave the dim overlay and spinner in place.
     */
    private fun uploadProfileBitmap(bitmap: Bitmap) {
        findViewById<ImageView>(R.id.userProfileImage).setColorFilter(resources.getColor(R.color.black_overlay))
        findViewById<ProgressBar>(R.id.userProfileImageProgress).visibility = View.VISIBLE
        S3Uploader().uploadProfileImage(saveBitmapToFile(bitmap), this, object : ResultCallback {
            override fun onResult(result: Int) {
                when (result) {
                    S3Uploader.RESULT_FAILED -> {
                        deleteProfileImage()
                    }
                    S3Uploader.RESULT_PAUSED -> {
                    }

                    S3Uploader.RESULT_SAVED -> {
                    }

                    S3Uploader.RESULT_SUCCESS -> {
                        commitCapturedImage()
                    }

                    S3Uploader.RESULT_ERROR -> {
                        deleteProfileImage()
                    }
                }
            }
        })
    }

    /**
     * Undoes a failed upload by deleting only the temporary file, so the committed picture on disk
     * stays; it then clears the overlay, shows a snackbar and hides the spinner.
     */
    private fun deleteProfileImage() {
        File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.tempProfileImageName).delete()
        findViewById<ImageView>(R.id.userProfileImage).colorFilter = null
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator_layout), AppConfig.profileRemovedMessage, Snackbar.LENGTH_SHORT).show()
        findViewById<ProgressBar>(R.id.userProfileImageProgress).visibility = View.GONE
    }

    /**
     * Moves the temporary file onto the committed name, then loads it again with caches skipped,
     * since its path has not changed.
     */
    private fun commitCapturedImage() {
        File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.tempProfileImageName)
                .renameTo(File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.profileImageName))
        findViewById<ImageView>(R.id.userProfileImage).colorFilter = null
        val file = File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.profileImageName)
        findViewById<ProgressBar>(R.id.userProfileImageProgress).visibility = View.GONE
        try {
            Glide.with(this).load(file)
                    .apply(RequestOptions.circleCropTransform().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(findViewById<ImageView>(R.id.userProfileImage))
        } catch (e: Exception) {
        }
    }

    /**
     * Returns a copy turned upright by the EXIF orientation code, built from one Matrix: for
     * ROTATE_90, a 4000x3000 bitmap comes back 3000x4000. NORMAL, UNDEFINED and any unknown code
     * return the input unchanged. On success the input bitmap is recycled, so callers must use
     * only the returned one. If making the copy runs out of memory, the unrotated input is
     * returned instead.
     */
    private fun rotateBitmapByExif(bitmap: Bitmap, orientation: Int): Bitmap {
        try {
            val m = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> return bitmap
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    // Rotating 180 degrees and then mirroring horizontally gives a vertical flip.
                    m.setRotate(180f)
                    m.postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    // Transpose is a quarter turn clockwise followed by a horizontal mirror.
                    m.setRotate(90f)
                    m.postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    m.setRotate(-90f)
                    m.postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
                else -> return bitmap
            }

            try {
                // The last argument filters pixels while the matrix is applied, and width and
                // height swap for quarter turns.
                val bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                bitmap.recycle()
                return bmRotated
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                return bitmap
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return bitmap
        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG to the temporary file, creating its directory
     * first, and returns that file's absolute path for the uploader. The stream is closed in
     * finally even if compress throws.
     */
    private fun saveBitmapToFile(bitmap: Bitmap): String {
        var fos: FileOutputStream? = null

        val file = File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.tempProfileImageName)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdir()
        }
        try {
            fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (fos != null) {
                    fos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return file.absolutePath
    }

    private fun showImageSourceDialog() {

        var options = if (hasSavedProfileImage()) arrayOf<CharSequence>("Take Photo", "Choose from Photos") else arrayOf<CharSequence>("Take Photo", "Choose from Photos")
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Choose Photo")
        builder.setIcon(R.mipmap.ic_launcher)
        // Each choice is matched by its label text: Take Photo goes through the permission check,
        // and Choose from Photos opens the gallery picker.
        builder.setItems(options) { dialog, which ->
            if (options[which] == "View Photo") {
                ensureProfileDirectory()
            } else if (options[which] == "Take Photo") {
                requestCameraAccess()
            } else if (options[which] == "Choose from Photos") {
                pickImageFromGallery()
            }
        }
        builder.show()
    }

    /**
     * Points the camera app at the temporary file through a FileProvider content URI, so the
     * picture lands there rather than in the result intent. The authority, packageName plus
     * .fileprovider, must match the provider declared for the app.
     */
    private fun launchCameraIntent() {
        intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val file = File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.tempProfileImageName)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdir()
        }
        val photoURI = FileProvider.getUriForFile(applicationContext, packageName + ".fileprovider", file)

        // On API 19 and lower, the URI is also set as ClipData so the write grant flag reaches the
        // camera app.
        if (Build.VERSION.SDK_INT <= 19) {
            val clip = ClipData.newUri(contentResolver, "whatevs", photoURI)
            intent.clipData = clip
        }
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        startActivityForResult(intent, cameraRequestCode)
    }

    /**
     * Only creates the parent directory of the committed image when it is missing; it neither
     * reads nor shows the image.
     */
    private fun ensureProfileDirectory() {
        val file = File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.profileImageName)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdir()
        }
    }

    /**
     * Ignores results other than RESULT_OK. Both branches read the EXIF orientation from a second
     * stream over the same image, straighten the decoded bitmap and upload it. Any exception,
     * including a null bitmap or a null stream, is printed and the picture is dropped with no
     * message to the user.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                try {
                    // The camera wrote this file through EXTRA_OUTPUT, and saveBitmapToFile
                    // overwrites the same path again before upload.
                    var file = File(getFilesDirectory(), AppConfig.profileImagePrefix + AppConfig.tempProfileImageName)
                    var myBitmap = BitmapFactory.decodeFile(file.absolutePath)

                    val exif = contentResolver.openInputStream(Uri.fromFile(file))!!.use { ExifInterface(it) }
                    // A missing orientation tag yields ORIENTATION_UNDEFINED, which
                    // rotateBitmapByExif returns unchanged.
                    uploadProfileBitmap(rotateBitmapByExif(myBitmap, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == galleryRequestCode && data != null && data.data != null) {
                try {
                    // The gallery image is read from its content URI and gets copied into the
                    // temporary file only when it is uploaded.
                    var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                    val exif = contentResolver.openInputStream(data.data!!)!!.use { ExifInterface(it) }
                    uploadProfileBitmap(rotateBitmapByExif(bitmap, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_left_out)
    }

    /**
     * Handles the reply to requestCameraAccess: a grant opens the camera, and a denial shows a
     * full-screen DrillDialog in one of two modes, chosen by whether Android would show a
     * rationale.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request hands back empty arrays and is ignored.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraIntent()
            } else {
                // A denial with no rationale to show means the system will not ask again. In this
                // dialog, position 2 dismisses it and opens app settings, and position 0 only
                // dismisses.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // Mode 4: the camera permission can no longer be requested from the app
                    val dialog = DrillDialog(this@UserSectionActivity, true, false, 20, false, "", 4, -1)
                    dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.setListener(object : PositionListener {
                        override fun onPositionSelected(position: Int) {
                            when (position) {
                                0 -> {
                                    dialog.dismiss()
                                }

                                2 -> {
                                    //open app settings
                                    dialog.dismiss()
                                    openAppSettings(this@UserSectionActivity)
                                }

                                else -> {
                                }
                            }
                        }
                    })
                    dialog.show()
                    dialog.window!!.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT)
                } else {
                    // Mode 5: the camera permission may be requested again
                    val dialog = DrillDialog(this@UserSectionActivity, true, false, 20, false, "", 5, -1)
                    dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.setListener(object : PositionListener {
                        override fun onPositionSelected(position: Int) {
                            when (position) {
                                // Position 2 dismisses the dialog and repeats requestCameraAccess,
                                // which asks the system again; other positions do nothing.
                                2 -> {
                                    dialog.dismiss()
                                    requestCameraAccess()
                                }

                                else -> {
                                }
                            }
                        }
                    })
                    dialog.show()
                    dialog.window!!.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT)
                }
            }
        }
    }
}
