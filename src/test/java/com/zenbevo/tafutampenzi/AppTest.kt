package com.zenbevo.tafutampenzi

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import backend.BackendServer
import com.android.volley.NetworkDispatcher
import com.squareup.picasso.PicassoProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Base of the app's tests: the backend stand-in, a logged-in user, and waiting for the app's requests. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: BackendServer by lazy { BackendServer.start() }
    }

    val context: AppClass get() = ApplicationProvider.getApplicationContext()
    lateinit var tinyDB: TinyDB

    @Before
    fun setUpApp() {
        server
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.zenbevo.tafutampenzi.com.squareup.picasso")
        tinyDB = TinyDB(context)
    }

    /** A user known to the backend, logged in on this device as registration and account status leave it. */
    fun login(name: String = "Amani", sex: String = "Male", dobYear: Int = 1995): Backend.User {
        val user = server.addUser(name, sex, dobYear, "${name.lowercase()}${System.nanoTime()}@mail.example")
        tinyDB.putBoolean("isLoggedIn", true)
        tinyDB.putInt("userId", user.userId)
        tinyDB.putString("name", user.name)
        tinyDB.putString("sex", user.sex)
        tinyDB.putInt("myAge", 2026 - dobYear)
        tinyDB.putString("accountType", user.accountType)
        tinyDB.putString("premiumExpired", "Yes")
        tinyDB.putString("profileImage", user.profileImage)
        tinyDB.putString("myLocation", user.locName)
        return user
    }

    fun other(name: String = "Neema", sex: String = "Female", dobYear: Int = 1996): Backend.User =
        server.addUser(name, sex, dobYear, "${name.lowercase()}${System.nanoTime()}@mail.example")

    /** Runs the main looper until [done] holds (requests are answered on other threads), at most [ms]. */
    fun waitFor(ms: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(context, type)).setup().get()

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun received(path: String) = server.received.filter { it.path.endsWith(path) }

    /** Runs [block] with the backend out of reach: the proxies point at a port where nothing listens. */
    fun offline(block: () -> Unit) {
        val port = System.getProperty("https.proxyPort")
        for (scheme in listOf("http", "https")) System.setProperty("$scheme.proxyPort", "1")
        try {
            block()
        } finally {
            for (scheme in listOf("http", "https")) System.setProperty("$scheme.proxyPort", port)
        }
    }

    /** Volley's request threads alive in this process. */
    fun requestThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive }

    /** The payment arrives, which the billing stand-in never does: the order's days extend premium (VIP also sets the account type), its minutes add call credits. */
    fun payOrder(payRef: String) = synchronized(server) {
        for (o in server.orders) if (o.payRef == payRef && !o.paid) {
            val u = server.users[o.userId]!!
            o.paid = true
            u.premiumUntil = maxOf(u.premiumUntil, System.currentTimeMillis()) + o.days * 86400000L
            u.callCredits += o.minutes
            if (o.payType == "VIP") u.accountType = "VIP"
        }
    }
}
