/*
 * Exercises the photo-editing screen. Each photo view opens a chooser that the test answers with a
 * generated file. The first photo then goes through the uCrop screen, whose result is handed back,
 * and saving uploads both photos to the fake backend. The Before step creates the camera folder
 * that the crop output is written into. The tests check the uploaded bytes, the stored profile
 * photo and tinyDB flags, and the refusals for a missing photo, an empty photo and denied storage
 * permission.
 */
package com.zenbevo.tafutampenzi

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

/** Profile photos picked, the first cropped, both uploaded; the new profile photo stored. */
class PhotosTest : AppTest() {
    /**
     * Granted or denied as one group before the screen starts.
     */
    private val storage = arrayOf(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /** The device has its camera folder, where the crop result is written. */
    @Before
    fun cameraFolder() {
        // mkdirs leaves an existing folder as it is, so each test can call it.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs()
    }

    /** A photo file on the device, as the gallery hands it over; [width] 0 gives an empty file. */
    private fun photo(name: String, width: Int, height: Int): Uri {
        val file = File(context.cacheDir, name)
        // ImageIO writes a black RGB PNG of the given size. A width of 0 writes zero bytes, which
        // gives an empty photo.
        if (width == 0) file.writeBytes(ByteArray(0)) else ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    /** Taps the photo [viewId] and answers the picker it opens with [photo]. */
    private fun pick(screen: EditImagesActivity, viewId: Int, photo: Uri) {
        screen.findViewById<View>(viewId).performClick()
        // The tap must open a chooser; its result is answered with RESULT_OK and the photo's Uri
        // as data.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
    }

    /** Runs the crop screen [screen] opened and hands its result back. */
    private fun crop(screen: EditImagesActivity) {
        val request = shadowOf(screen).nextStartedActivityForResult
        // The crop screen is built from the request and set up. Its result code and intent are
        // passed back as if it had finished.
        val crop = Robolectric.buildActivity(UCropActivity::class.java, request.intent).setup().get()
        shadowOf(screen).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    private fun uploads(userId: Int) = received("editUserProfileImages").filter { it.s("userId") == "$userId" }

    @Test
    fun menuPhotosArePickedCroppedAndUploadedAsTheProfilePhoto() {
        val me = login()
        val main = start(MainActivity::class.java)
        // Waiting for countryName lets MainActivity's start-up requests finish before the menu is
        // used.
        assertTrue(waitFor { tinyDB.getString("countryName") == "Tanzania" })
        shadowOf(main).clickMenuItem(R.id.action_edit_images)
        val intent = nextStarted(main)!!
        assertEquals(EditImagesActivity::class.java.name, intent.component!!.className)
        // Granting before the screen starts means it does not open a permission request.
        shadowOf(context).grantPermissions(*storage)
        val screen = start(EditImagesActivity::class.java, intent)

        pick(screen, R.id.imgProfileOne, photo("one.png", 1600, 1200))
        crop(screen)
        val second = photo("two.png", 300, 300)
        pick(screen, R.id.imgProfileTwo, second)
        assertEquals("Click SEND Button Now", screen.findViewById<TextView>(R.id.tvProgress).text.toString())
        // Set to Yes before saving; the end of the test checks that a successful save sets it back
        // to No.
        tinyDB.putString("noImageLimitReached", "Yes")
        screen.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(waitFor { screen.isFinishing })

        val upload = uploads(me.userId).single()
        val first = ImageIO.read(ByteArrayInputStream(upload.files["imgOne"]))
        // FF D8 is the JPEG start marker, so the cropped photo is sent as JPEG while the second
        // photo keeps its original PNG bytes.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), upload.files["imgOne"]!!.take(2))
        // 1600 by 1200 comes back as 480 by 360, which keeps the 4:3 ratio.
        assertEquals(480 to 360, first.width to first.height)
        assertArrayEquals(File(second.path!!).readBytes(), upload.files["imgTwo"])
        assertEquals(2, server.photos.count { it.userId == me.userId })
        // The backend gives the user a new photo in place of NA, and tinyDB stores the same value.
        assertNotEquals("NA", me.profileImage)
        assertEquals(me.profileImage, tinyDB.getString("profileImage"))
        assertTrue(tinyDB.getBoolean("changedImage"))
        assertEquals("No", tinyDB.getString("noImageLimitReached"))
    }

    @Test
    fun missingOrEmptyPhotoIsRefusedAndDeniedStorageClosesTheScreen() {
        val me = login()
        shadowOf(context).grantPermissions(*storage)
        val screen = start(EditImagesActivity::class.java)
        val save = screen.findViewById<View>(R.id.btnSave)
        // With only the second photo chosen, saving is refused locally. The button stays enabled
        // and nothing is uploaded.
        pick(screen, R.id.imgProfileTwo, photo("two.png", 300, 300))
        save.performClick()
        assertEquals("Failed to send data, try again", lastToast())
        assertTrue(save.isEnabled)
        assertTrue(uploads(me.userId).isEmpty())

        // An empty second photo reaches the backend, which refuses the pair.
        pick(screen, R.id.imgProfileOne, photo("one.png", 800, 600))
        crop(screen)
        pick(screen, R.id.imgProfileTwo, photo("empty.jpg", 0, 0))
        save.performClick()
        // When the backend refuses the pair, the save button is shown and enabled again, and the
        // profile photo stays NA both in the backend and in tinyDB.
        assertTrue(waitFor { lastToast() == "Both photos are needed" })
        assertTrue(save.isEnabled)
        assertEquals(View.VISIBLE, save.visibility)
        assertEquals("NA", me.profileImage)
        assertEquals("NA", tinyDB.getString("profileImage"))

        shadowOf(context).denyPermissions(*storage)
        val denied = start(EditImagesActivity::class.java)
        // With storage denied, the screen opens a permission request as soon as it starts.
        val request = shadowOf(denied).nextStartedActivityForResult
        // The names the screen asked for are read from the platform's permission-request intent,
        // so each one receives a denial.
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        denied.onRequestPermissionsResult(request.requestCode, names, IntArray(names.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Please Allow TM to access storage", lastToast())
        assertTrue(denied.isFinishing)
    }
}
