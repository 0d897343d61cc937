package com.zenbevo.tafutampenzi

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Browsing users on MainActivity. */
class BrowseTest : AppTest() {
    /**
     * The refresh indicator of the users list is taken as the sign that a page fetch is in flight.
     */
    private fun refreshing(main: MainActivity) = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshUsers).isRefreshing

    /** Waits until no users page is being fetched and [done] holds. */
    private fun settled(main: MainActivity, done: () -> Boolean) = waitFor { !refreshing(main) && done() }

    /**
     * The item is matched by its shown text, and first throws if no item matches.
     */
    private fun pick(spinner: Spinner, value: String) =
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == value })

    @Test
    fun startListsUsersAndTopUsersStoresTheAccountAndRefreshes() {
        val me = login()
        other()
        // Imani has a photo, and the top users list must contain no entry without a photo.
        server.addPhoto(other("Imani").userId, byteArrayOf(1, 2, 3))
        // The credits are set on the server's user before start, so they reach TinyDB only through
        // the app's load.
        me.callCredits = 12.5
        val main = start(MainActivity::class.java)
        assertTrue(settled(main) {
            main.usersList.size >= 3 && main.topUsersList.isNotEmpty() && tinyDB.getString("countryName") == "Tanzania"
        })
        assertEquals(-6.7924, tinyDB.getDouble("myLat", 0.0), 1e-6)
        assertEquals(12.5, tinyDB.getDouble("callCredits", 0.0), 1e-6)
        // No chat age limit was set, so the stored upper bound is 99.
        assertEquals(99, tinyDB.getInt("chatAgeMax"))
        assertTrue(main.topUsersList.none { it.profileImage == "NA" })

        val rows = main.findViewById<RecyclerView>(R.id.usersListView)
        assertTrue(waitFor { rows.findViewHolderForAdapterPosition(0) != null })
        val first = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(main.usersList[0].name, first.findViewById<TextView>(R.id.tvUserName).text.toString())

        // A top user opens without the profile-photo prompt (the viewer has none): this build's app_name is not "TAMU".
        val top = main.findViewById<RecyclerView>(R.id.topUsersListView)
        assertTrue(waitFor { top.findViewHolderForAdapterPosition(0) != null })
        top.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // No dialog appeared even though the viewer has no photo.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(ViewUserProfileActivity::class.java.name, nextStarted(main)!!.component!!.className)
        assertEquals(main.topUsersList[0].userId, tinyDB.getInt("currentUserId"))

        // Juma is created after the first load, so only the refresh can list him, and it takes
        // exactly one usersList request.
        val juma = other("Juma", "Male", 1990)
        val pulls = received("usersList").size
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(main.findViewById(R.id.swipeRefreshUsers)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(settled(main) { main.usersList.any { it.userId == juma.userId } })
        assertEquals(pulls + 1, received("usersList").size)
    }

    @Test
    fun pagingGoesOnWithUsersElsewhereAndStopsAtTheEnd() {
        // The nanoTime in the place name makes only this test's 25 users match it.
        val place = "Kigoma${System.nanoTime()}, Tanzania"
        login()
        val near = List(25) { other("Near$it").apply { locName = place } }
        repeat(21) { other("Far$it") }
        tinyDB.putString("defaultAddressName", place)
        val main = start(MainActivity::class.java)
        val rows = main.findViewById<RecyclerView>(R.id.usersListView)
        assertTrue(settled(main) { main.usersList.size == 20 })
        // The first page is the 20 most recently created users at the place, newest first.
        assertEquals(near.reversed().take(20).map { it.userId }, main.usersList.map { it.userId })
        var pages = 0
        while (main.hasMoreUsers && pages++ < 50) {
            val shown = main.usersList.size
            // Scrolling to the last shown row asks for the next page.
            rows.scrollToPosition(shown - 1)
            assertTrue(settled(main) { main.usersList.size > shown || !main.hasMoreUsers })
        }
        assertFalse(main.hasMoreUsers)
        val ids = main.usersList.map { it.userId }
        // All 25 users at the place come first and in order; the others follow through
        // usersListOut.
        assertEquals(near.reversed().map { it.userId }, ids.take(25))
        assertEquals(ids.size, ids.toSet().size)
        // The shared server holds users from every test, and each of them ends up listed exactly
        // once.
        assertEquals(server.users.keys, ids.toSet())
        // Paging outside the place kept sending the place name, in at least two requests.
        assertTrue(received("usersListOut").count { it.s("locName") == place } >= 2)

        // Scrolling back up and down again after the end must send no further users request of
        // either kind.
        val sent = received("usersList").size + received("usersListOut").size
        rows.scrollToPosition(0)
        waitFor(300)
        rows.scrollToPosition(ids.size - 1)
        assertTrue(waitFor { rows.findViewHolderForAdapterPosition(ids.size - 1) != null })
        assertEquals(sent, received("usersList").size + received("usersListOut").size)
    }

    @Test
    fun filterDialogSavesTheChatFilterAndShowsTheChosenUsers() {
        val me = login()
        other("Neema", "Female", 1996)
        val main = start(MainActivity::class.java)
        assertTrue(settled(main) { main.usersList.isNotEmpty() && tinyDB.getString("countryName") == "Tanzania" })
        shadowOf(main).clickMenuItem(R.id.action_filter)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val country = dialog.findViewById<Spinner>(R.id.spinnerFilterCountry)!!
        // The countries load asynchronously, and the spinner opens on the user's country.
        assertTrue(waitFor { country.count == 4 })
        assertEquals("Tanzania", country.selectedItem.toString())
        // 20 to 40 limits whom the viewer sees, and 25 to 35 limits who may chat with the viewer.
        mapOf(R.id.editFromAge to "20", R.id.editToAge to "40", R.id.editChatAgeMin to "25", R.id.editChatAgeMax to "35")
            .forEach { (id, age) -> dialog.findViewById<EditText>(id)!!.setText(age) }
        pick(dialog.findViewById(R.id.spinnerViewSex)!!, "Female")
        pick(dialog.findViewById(R.id.spinnerChatSex)!!, "Female")
        pick(dialog.findViewById(R.id.spinnerChatUserType)!!, "Premium")
        dialog.findViewById<Button>(R.id.btnApplyFilter)!!.performClick()
        assertFalse(dialog.isShowing)

        // The chat filter is saved to the server's user through a request, so the test waits until
        // it lands there.
        assertTrue(waitFor { me.chatUserType == "Premium" })
        assertEquals(listOf(25, 35, "Female"), listOf(me.chatAgeMin, me.chatAgeMax, me.chatSex))
        assertEquals("Female", tinyDB.getString("viewSex"))
        assertTrue(settled(main) { received("usersList").any { it.s("sex") == "Female" } && main.usersList.isNotEmpty() })
        // The next users request carries the place and the viewing age range, not the chat range.
        assertEquals(mapOf("locName" to "Tanzania", "fromAge" to "20", "toAge" to "40"),
            received("usersList").last().params.filterKeys { it in setOf("locName", "fromAge", "toAge") })
        assertTrue(main.usersList.all { it.sex == "Female" && it.age in 20..40 })
    }

    @Test
    fun changeLocationSearchesPlacesAndShowsUsersOfTheChosenOne() {
        val me = login()
        val neema = other()
        val baraka = other("Baraka", "Male", 1993).apply { locName = "Arusha, Tanzania" }
        val main = start(MainActivity::class.java)
        assertTrue(settled(main) { main.usersList.isNotEmpty() && tinyDB.getString("countryName") == "Tanzania" })
        shadowOf(main).clickMenuItem(R.id.action_change_location)
        val bar = main.findViewById<View>(R.id.changeLocaLayout)
        val search = main.findViewById<Button>(R.id.btnLocation)
        assertEquals(View.VISIBLE, bar.visibility)

        main.findViewById<EditText>(R.id.editLocation).setText("Atlantis")
        search.performClick()
        val nowhere = ShadowDialog.getLatestDialog()
        // An unknown name is still sent to the search, and the dialog title then says no place was
        // found.
        assertTrue(waitFor { received("search").any { it.s("q") == "Atlantis" } &&
                nowhere.findViewById<TextView>(R.id.tvSearchTitle).text.toString() == "Location not found, try another name" })
        nowhere.dismiss()

        main.findViewById<EditText>(R.id.editLocation).setText("arusha")
        search.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val places = dialog.findViewById<ListView>(R.id.pickupAddressesListView)
        // Lowercase "arusha" matches exactly one place.
        assertTrue(waitFor { places.adapter?.count == 1 })
        assertEquals("Choose Location", dialog.findViewById<TextView>(R.id.tvSearchTitle).text.toString())
        val row = places.adapter.getView(0, null, places)
        assertEquals("Arusha, Tanzania", row.findViewById<TextView>(R.id.tvAddressName).text.toString())
        // The distance from the logged-in location shows as 400 to 499 km with two decimals.
        assertTrue(row.findViewById<TextView>(R.id.tvDistance).text.matches(Regex("Distance: 4\\d\\d\\.\\d\\dKm")))
        places.performItemClick(row, 0, 0)
        assertFalse(dialog.isShowing)
        assertEquals(View.GONE, bar.visibility)
        assertEquals("Arusha, Tanzania", tinyDB.getString("defaultAddressName"))
        // Choosing the place stores its name and coordinates as the default location and hides the
        // search bar.
        assertEquals(-3.3869, tinyDB.getDouble("defaultLat", 0.0), 1e-6)
        assertTrue(settled(main) { received("usersList").last().s("locName") == "Arusha, Tanzania" && main.usersList.isNotEmpty() })
        val ids = main.usersList.map { it.userId }
        // Baraka lives at the chosen place, so he is listed before Neema.
        assertTrue(ids.indexOf(baraka.userId) in 0 until ids.indexOf(neema.userId))

        // The chosen place is the user's place from the next start on.
        start(MainActivity::class.java)
        assertTrue(waitFor { me.locName == "Arusha, Tanzania" && tinyDB.getString("myLocation") == "Arusha, Tanzania" })
    }
}
