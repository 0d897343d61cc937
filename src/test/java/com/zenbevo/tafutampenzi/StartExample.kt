package com.zenbevo.tafutampenzi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start example: starts the backend stand-in, launches the app as Android does from its launcher
 * icon, follows the screens it hands over to, prints the texts on screen and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        BackendServer.start()
        // Robolectric does not install content providers on its own, so Picasso's provider is set
        // up by hand under the app's authority before any screen loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.zenbevo.tafutampenzi.com.squareup.picasso")
        val context = ApplicationProvider.getApplicationContext<AppClass>()
        // The same intent the launcher icon fires.
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var activity: Activity? = null
        while (intent != null) {
            // setup() takes the activity through create, start and resume, as a real launch would.
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Twenty rounds of sleeping and draining the main looper give background requests time
            // to post their results to the UI.
            repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            // Consumes the next started activity; a null ends the loop, leaving activity as the
            // last screen reached.
            intent = shadowOf(activity).nextStartedActivity
        }
        val root = activity!!.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(root)
        // The decor view must already be laid out, because a bitmap of zero width or height cannot
        // be created.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    /**
     * Walks the tree depth first and skips any view that is not visible, together with its
     * children.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        // Buttons and edit fields are TextViews too, so their texts are printed as well.
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
