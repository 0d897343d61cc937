/*
 * Checks where the launcher entry, MainActivity, sends each kind of user. Logged out, it goes to
 * registration; with only a user id stored, it goes to e-mail verification; logged in, it stays
 * and lists users fetched from the backend.
 */
package com.zenbevo.tafutampenzi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun loggedOutLauncherOpensRegistration() {
        val main = start(MainActivity::class.java)
        assertEquals(RegisterActivity::class.java.name, nextStarted(main)!!.component!!.className)
        assertTrue(main.isFinishing)
        // Registered but the code not yet entered: the code screen again
        tinyDB.putInt("userId", 7)
        assertEquals(VerifyEmailActivity::class.java.name, nextStarted(start(MainActivity::class.java))!!.component!!.className)
    }

    @Test
    fun loggedInLauncherListsUsersFromTheBackend() {
        login()
        val neema = other()
        val main = start(MainActivity::class.java)
        assertTrue(waitFor { main.usersList.any { it.userId == neema.userId } })
    }
}
