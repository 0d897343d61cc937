package com.zenbevo.tafutampenzi

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.util.Calendar

class RegisterTest : AppTest() {
    /**
     * Computed once per test instance, so the expected birth year follows the clock.
     */
    private val thisYear = Calendar.getInstance().get(Calendar.YEAR)

    /** RegisterActivity with its countries and packages loaded from the backend. */
    private fun registerScreen(): RegisterActivity {
        val register = start(RegisterActivity::class.java)
        assertTrue(waitFor {
            register.findViewById<Spinner>(R.id.spinnerCountry).adapter?.count == 4 &&
                register.findViewById<Spinner>(R.id.spinnerPackage).adapter?.count == 2
        })
        return register
    }

    /**
     * Every text field the form reads is set, and only name and e-mail vary per test, so one test
     * can blank just those two.
     */
    private fun fill(register: RegisterActivity, name: String, email: String) {
        mapOf(R.id.editName to name, R.id.editEmailAddress to email, R.id.editPhone to "0712345678",
            R.id.editPassword to "secret", R.id.editLocation to "Nairobi", R.id.editBio to "Hello")
            .forEach { (id, text) -> register.findViewById<EditText>(id).setText(text) }
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<android.view.View>(id).performClick()

    /** The Verify / Resend Code buttons of VerifyEmailActivity (they have only their onClick). */
    private fun clickText(activity: Activity, text: String) {
        // Only the direct children of the content view's first child are searched, and that child
        // must be a ViewGroup; first throws if no Button carries the text.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) }.first { (it as? Button)?.text == text }.performClick()
    }

    /**
     * The cast fails if the most recent dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun registerPostsTheFormStoresTheUserAndOpensVerification() {
        val register = registerScreen()
        // nanoTime keeps the address unique, because the single lookup below throws if the shared
        // backend holds two users with it.
        val email = "juma${System.nanoTime()}@mail.example"
        fill(register, "Juma", email)
        // Position 1 in each spinner is the one the assertions below map to country 2 (KE, 254)
        // and the VIP package.
        register.findViewById<Spinner>(R.id.spinnerCountry).setSelection(1)
        register.findViewById<Spinner>(R.id.spinnerPackage).setSelection(1)
        register.findViewById<CheckBox>(R.id.checkTerms).isChecked = true
        click(register, R.id.btnRegister)

        assertTrue(waitFor { nextStarted(register)?.component?.className == VerifyEmailActivity::class.java.name })
        assertTrue(register.isFinishing)
        // single fails on both zero and multiple matches, so this also proves exactly one account
        // was created.
        val user = server.users.values.single { it.emailAddress == email }
        assertEquals(user.userId, tinyDB.getInt("userId"))
        assertEquals("Juma", user.name)
        assertEquals(2, user.countryId)
        assertEquals("KE", user.countryIso)
        assertEquals("254", user.phoneCode)
        assertEquals("VIP", user.accountType)
        assertEquals("Nairobi", user.locName)
        assertEquals(thisYear - 18, user.dobYear) // the year shown first: exactly 18 may register
        assertEquals(tinyDB.getString("token"), user.token)
        // The token sent with the form is the one FirebaseMessaging hands out, not some other
        // value.
        assertEquals(FirebaseMessaging.getInstance().token.result, user.token)
        assertTrue(server.outbox.any { it.to == email }) // the code goes out by e-mail
    }

    @Test
    fun ageAndTermsDialogsWarnAndNothingIsPosted() {
        val register = registerScreen()
        val email = "kijana${System.nanoTime()}@mail.example"
        fill(register, "Kijana", email)
        register.findViewById<CheckBox>(R.id.checkTerms).isChecked = true
        // A position the screen rejects as under age, as the dialog text asserted next shows.
        register.findViewById<Spinner>(R.id.spinnerDobYear).setSelection(17)
        click(register, R.id.btnRegister)
        var dialog = latestDialog()
        assertEquals("You must be 18 years or older to register", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { !dialog.isShowing })

        // With the age now accepted, the terms check is the one reached.
        register.findViewById<Spinner>(R.id.spinnerDobYear).setSelection(30)
        register.findViewById<CheckBox>(R.id.checkTerms).isChecked = false
        click(register, R.id.btnRegister)
        dialog = latestDialog()
        assertEquals("Accept the terms and conditions to register", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A bounded wait that must run out without any registerUser request for this address
        // arriving.
        assertFalse(waitFor(500) { received("registerUser").any { it.s("emailAddress") == email } })
        assertNull(nextStarted(register))
    }

    @Test
    fun registrationTheBackendRefusesShowsItsMessageAndStaysOnTheForm() {
        val register = registerScreen()
        // A user the backend already holds, so reusing its e-mail is refused.
        val known = other()
        fill(register, "Neema", known.emailAddress)
        register.findViewById<CheckBox>(R.id.checkTerms).isChecked = true
        click(register, R.id.btnRegister)
        assertTrue(waitFor { lastToast() == "This e-mail is already registered" })

        fill(register, "", "")
        click(register, R.id.btnRegister)
        assertTrue(waitFor { lastToast() == "Name and e-mail are needed" })
        assertNull(nextStarted(register))
        assertFalse(register.isFinishing)
        // No userId was stored on either refusal, so the device stays unregistered.
        assertEquals(0, tinyDB.getInt("userId"))
    }

    /** A registered user whose e-mail is not verified yet, as registration leaves the device. */
    private fun unverified() = other("Zawadi").also {
        // Mirrors the state a finished registration leaves behind: an id and e-mail stored
        // locally, but the account not yet verified.
        it.verified = false
        tinyDB.putInt("userId", it.userId)
        tinyDB.putString("emailAddress", it.emailAddress)
    }

    @Test
    fun resentMailedCodeLogsInAndOpensMain() {
        val user = unverified()
        val verify = start(VerifyEmailActivity::class.java)
        // Resending makes the backend mail a fresh code, which the test reads back from the outbox
        // instead of guessing it.
        clickText(verify, "Resend Code")
        assertTrue(waitFor { lastToast() == "Code Resent successfully" })
        val mail = server.outbox.last { it.to == user.emailAddress }

        verify.findViewById<EditText>(R.id.editTextCode).setText(mail.code)
        clickText(verify, "Verify")
        // peek leaves the intent in place so nextStarted can still read it below.
        assertTrue(waitFor { shadowOf(verify).peekNextStartedActivity() != null })
        val main = nextStarted(verify)!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(verify.isFinishing)
        assertTrue(user.verified)
        assertTrue(tinyDB.getBoolean("isLoggedIn"))
        assertEquals("Verified", tinyDB.getString("verificationStatus"))
        // Relaunching Main with that intent must not bounce away, which shows the stored login
        // state is accepted.
        assertFalse(start(MainActivity::class.java, main).isFinishing)
    }

    @Test
    fun wrongCodeBlankCodeAndUnknownUserAreRefused() {
        val user = unverified()
        val verify = start(VerifyEmailActivity::class.java)
        clickText(verify, "Resend Code")
        assertTrue(waitFor { lastToast() == "Code Resent successfully" })
        val code = server.outbox.last { it.to == user.emailAddress }.code

        clickText(verify, "Verify") // blank: nothing is sent
        // Picks a code that differs from the real one: if the mailed code is "1000" it enters
        // "1001", otherwise "1000".
        verify.findViewById<EditText>(R.id.editTextCode).setText(if (code == "1000") "1001" else "1000")
        clickText(verify, "Verify")
        assertTrue(waitFor { lastToast() == "Invalid Verification Code" })
        // Exactly one verifyEmail request for this user arrived, so the blank attempt sent
        // nothing.
        assertEquals(1, received("verifyEmail").count { it.s("userId") == "${user.userId}" })
        assertFalse(user.verified)

        tinyDB.putInt("userId", 0) // no such user: the backend answers FAILED
        verify.findViewById<EditText>(R.id.editTextCode).setText(code)
        clickText(verify, "Verify")
        assertTrue(waitFor { lastToast() == "Failed to failed, try again" })
        clickText(verify, "Resend Code")
        assertTrue(waitFor { lastToast() == "Failed to resend, try again" })
        assertNull(nextStarted(verify))
        assertFalse(tinyDB.getBoolean("isLoggedIn"))
    }

    @Test
    fun mainStartRunsOnlineServiceWithItsOngoingNotification() {
        login()
        start(MainActivity::class.java)
        // MainActivity's start is expected to have asked for OnlineService.
        val intent = shadowOf(context).nextStartedService
        assertEquals(OnlineService::class.java.name, intent.component!!.className)

        // create() runs the service's setup, which must post notification 131 and put the service
        // in the foreground with it.
        val service = Robolectric.buildService(OnlineService::class.java, intent).create().get()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val notification = manager.getNotification(131)
        assertEquals("Online", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("TM", notification.channelId)
        // Tapping the ongoing notification must reopen MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(notification, shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun pushTokenIsStoredAndSentOnStartWhenLoggedIn() {
        val user = login()
        start(MainActivity::class.java)
        assertTrue(waitFor { received("updateToken").any { it.s("userId") == "${user.userId}" } })
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, tinyDB.getString("token"))
        assertEquals(token, user.token)
    }

    @Test
    fun aFailedTokenFetchStoresNoTokenOnStartRegistrationOrPhotos() {
        val messaging = FirebaseMessaging.getInstance()
        // Reflection swaps the instance's token field for a task failed with IOException, so every
        // token request in this test fails.
        val token = FirebaseMessaging::class.java.getDeclaredField("token").apply { isAccessible = true }
        val kept = token.get(messaging)
        token.set(messaging, Tasks.forException<String>(IOException("SERVICE_NOT_AVAILABLE")))
        try {
            login()
            start(MainActivity::class.java)
            start(RegisterActivity::class.java)
            // Granted up front so EditImagesActivity starts with these permissions already held.
            shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
            start(EditImagesActivity::class.java)
            waitFor(500)
            // None of the three screens may store anything when the fetch fails.
            assertEquals("", tinyDB.getString("token"))
        } finally {
            // Restored even when an assertion throws, so later tests get a working token.
            token.set(messaging, kept)
        }
    }

    @Test
    fun registrationStoresTheTokenAndSendsItOnlyWhenLoggedIn() {
        // Counts updateToken requests sent with userId "0", that is, with nobody logged in.
        val loggedOut = { received("updateToken").count { it.s("userId") == "0" } }
        // A baseline, so requests left over from earlier activity are not counted.
        val before = loggedOut()
        start(RegisterActivity::class.java)
        assertTrue(waitFor { tinyDB.getString("token") != "" })
        // While logged out the token is stored but never posted.
        assertFalse(waitFor(1000) { loggedOut() > before })

        val user = login()
        start(RegisterActivity::class.java)
        assertTrue(waitFor { received("updateToken").any { it.s("userId") == "${user.userId}" } })
        assertEquals(tinyDB.getString("token"), user.token)
    }
}
