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
    }

    @Test
    fun loggedInLauncherListsUsersFromTheBackend() {
        login()
        val neema = other()
        val main = start(MainActivity::class.java)
        assertTrue(waitFor { main.usersList.any { it.userId == neema.userId } })
    }
}
