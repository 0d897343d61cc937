/*
 * Drives the home screen's two lists, filling usersList and topUsersList from Volley replies on
 * the shared request queue. The inner adapters read those lists directly and are notified after
 * each change. Each list first asks for users in the chosen place. When that page has fewer than
 * 20 rows, it switches to the matching "Out" endpoint for users elsewhere. The main list keeps
 * paging, with the last shown userId as the cursor, until an "Out" page comes back short. Account
 * details and filter choices are exchanged with other screens through TinyDB keys.
 */
package com.zenbevo.tafutampenzi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso

import org.json.JSONArray

import java.net.URLEncoder

/**
 * The launcher. Logged out it hands over to RegisterActivity (to VerifyEmailActivity once registered); logged in it lists users (first from
 * the chosen place, then from elsewhere), the top users strip, and the menu to the other screens.
 */
class MainActivity : AppCompatActivity() {
    lateinit var tinyDB: TinyDB
    lateinit var queue: RequestQueue
    val database: DatabaseReference = FirebaseDatabase.getInstance().reference
    lateinit var currentMeetingReference: DatabaseReference
    val addressList: ArrayList<Address> = ArrayList()
    /**
     * Rows behind UserAdapter. fetchUsers clears or appends them when Volley delivers a reply.
     */
    val usersList: ArrayList<UserObject> = ArrayList()
    val topUsersList: ArrayList<UserObject> = ArrayList()
    /**
     * Turns false once a short page from the elsewhere endpoint arrives, which stops UserAdapter
     * from asking for more. Every non-paged fetchUsers call resets it.
     */
    var hasMoreUsers = true
    /**
     * Set once the chosen place has fewer users than a page; paging then goes on with users
     * elsewhere (FetchUsersOutRequest).
     */
    private var usersOut = false
    /**
     * Place name sent with every list request. fetchUsers overwrites it, so the latest search or
     * filter choice holds until the next launch reads defaultAddressName again.
     */
    private var locName = ""
    /**
     * Looked up lazily so the views resolve only after setContentView. The logged-out path never
     * touches them.
     */
    private val swipeRefreshUsers by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeRefreshUsers) }
    private val usersListView by lazy { findViewById<RecyclerView>(R.id.usersListView) }
    private val topUsersListView by lazy { findViewById<RecyclerView>(R.id.topUsersListView) }

    companion object {
        /**
         * True while a logged-in MainActivity exists. It is set after the login check and cleared
         * in onDestroy.
         */
        var active = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tinyDB = TinyDB(this)
        if (!tinyDB.getBoolean("isLoggedIn")) {
            // Registered but not yet verified: back to the code screen
            startActivity(Intent(this, if (tinyDB.getInt("userId") != 0) VerifyEmailActivity::class.java else RegisterActivity::class.java))
            // Finishes before any layout is set. The early return keeps active false and leaves
            // the views untouched.
            finish()
            return
        }
        active = true
        setContentView(R.layout.activity_main)
        queue = AppClass.requestQueue
        // Screen size in pixels, stored for other screens to read.
        tinyDB.putInt("width", resources.displayMetrics.widthPixels)
        tinyDB.putInt("height", resources.displayMetrics.heightPixels)
        // The online service and the push-token upload start only for logged-in users.
        startService(Intent(this, OnlineService::class.java))
        CurrentTokenSendAction(this).invoke()
        getAccountStatus()

        usersListView.layoutManager = LinearLayoutManager(this)
        usersListView.adapter = UserAdapter()
        topUsersListView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        topUsersListView.adapter = TopUserAdapter()
        // The place chosen in the change-location dialog is kept as the default for later launches.
        locName = tinyDB.getString("defaultAddressName")
        // Pulling to refresh reloads both lists from their first page.
        swipeRefreshUsers.setOnRefreshListener { loadUsers() }
        loadUsers()
    }

    override fun onDestroy() {
        active = false
        super.onDestroy()
    }

    private fun loadUsers() {
        // Cursor 0 with loadMore false clears the list and starts again from the chosen place.
        fetchUsers(0, locName, false)
        fetchTopUsers(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every branch falls through to the superclass call, so the returned value is the framework's.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_change_location -> {
                // Reveals the search bar, whose btnLocation click runs searchAddress.
                findViewById<View>(R.id.changeLocaLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnLocation).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnLocation).setText(R.string.main_search)
            }
            R.id.action_filter -> filterUsersDialog()
            R.id.action_message_board -> startActivity(Intent(this, MessageBoardActivity::class.java))
            R.id.action_stories -> startActivity(Intent(this, StoriesActivity::class.java))
            R.id.action_my_likes -> startActivity(Intent(this, MyLikesActivity::class.java))
            R.id.action_people_i_like -> startActivity(Intent(this, PeopleILikeActivity::class.java))
            R.id.action_my_chats -> startActivity(Intent(this, MyChatsActivity::class.java))
            R.id.action_edit_images -> startActivity(Intent(this, EditImagesActivity::class.java))
            R.id.action_premium -> {
                tinyDB.putString("topUpType", "Normal")
                startActivity(Intent(this, PremiumPackageActivity::class.java))
            }
            R.id.action_go_live -> goLive()
            // Opens the system share sheet with the app's plain-text share message.
            R.id.action_share -> startActivity(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message)))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts the given push token to updateToken. The reply and any error go to shared listener
     * objects.
     */
    internal fun sendTokenToServer(token: String) {
        val url = Config().baseUrl + "index.php/app/updateToken"
        queue.add(SendTokenRequest(this, token, url, Request.Method.POST, url, SendTokenResponseListener, SendTokenErrorListener))
    }

    /**
     * Stores the account state the other screens read (premium, credits, own age and place, chat
     * filter) from the first object of the reply.
     */
    private fun getAccountStatus() {
        val url = Config().baseUrl + "index.php/app/accountStatus"
        // Sends the stored default coordinates and place name along with the request.
        queue.add(GetAccountStatusRequest(this, tinyDB.getDouble("defaultLat", 0.0), tinyDB.getDouble("defaultLon", 0.0),
            tinyDB.getString("defaultAddressName"), url, Request.Method.POST, url, Response.Listener { response ->
                try {
                    // Only the first element of the array is read. An empty array, a missing key
                    // or a non-JSON reply throws, and the empty catch drops the rest of the
                    // update. Keys already written by then stay written.
                    val status = JSONArray(response).getJSONObject(0)
                    // These keys are stored under the same names they have in the JSON.
                    for (key in listOf("name", "sex", "accountType", "premiumExpired", "profileImage", "countryName", "chatSex", "chatUserType"))
                        tinyDB.putString(key, status.getString(key))
                    for (key in listOf("subscribers", "chatAgeMin", "chatAgeMax")) tinyDB.putInt(key, status.getInt(key))
                    // These four are stored under names that differ from their JSON keys, for
                    // example age becomes myAge and locName becomes myLocation.
                    tinyDB.putInt("myAge", status.getInt("age"))
                    tinyDB.putString("myLocation", status.getString("locName"))
                    tinyDB.putDouble("myLat", status.getDouble("locLat"))
                    tinyDB.putDouble("myLon", status.getDouble("locLon"))
                    // CallActivity starts its countdown from this number of minutes.
                    tinyDB.putDouble("callCredits", status.getDouble("callCredits"))
                } catch (e: Exception) {
                }
            }, null))
    }

    /**
     * A cursor of 0 asks for the first page. loadMore appends rows instead of replacing them, and
     * leaves usersOut and hasMoreUsers as they are.
     */
    fun fetchUsers(cursor: Int, locName: String, loadMore: Boolean) {
        // Remembered so that later paging from the adapter and pull-to-refresh ask about the same
        // place.
        this.locName = locName
        swipeRefreshUsers.isRefreshing = true
        if (!loadMore) {
            usersOut = false
            hasMoreUsers = true
        }
        // Captured now because usersOut may flip before this reply arrives. The listener judges
        // the page by the endpoint it was actually sent to.
        val out = usersOut
        val listener = Response.Listener<String?> { response ->
            setRefreshingSwipeFalse()
            try {
                // The old rows are cleared only when the reply arrives, so they stay visible until
                // then.
                if (!loadMore) usersList.clear()
                val resultsCount = addUsers(response, usersList)
                usersListView.adapter!!.notifyDataSetChanged()
                // A short page ends the chosen place (go on with users elsewhere) or, elsewhere, the list.
                if (resultsCount < 20 && out) hasMoreUsers = false
                // For example, the place returns 12 rows: usersOut becomes true and usersListOut
                // is asked from cursor 0. If that returns 7 rows, the next reply sets hasMoreUsers
                // to false.
                if (resultsCount < 20 && !out) {
                    usersOut = true
                    // loadMore is true so the rows from the place are kept and the endpoint switch
                    // is not undone.
                    fetchUsers(0, locName, true)
                }
            } catch (e: Exception) {
                // JSON parse failures land here. The refresh spinner was already stopped at the
                // top of the listener.
                toastMsg("Error loading Users, try again")
            }
        }
        val errorListener = Response.ErrorListener {
            toastMsg("Error loading Users, try again")
            setRefreshingSwipeFalse()
        }
        val url = Config().baseUrl + if (out) "index.php/app/usersListOut" else "index.php/app/usersList"
        // Both request classes receive the same arguments. Only the class and the endpoint differ.
        queue.add(if (out) FetchUsersOutRequest(this, locName, cursor, url, loadMore, Request.Method.POST, url, listener, errorListener)
            else FetchUsersRequest(this, locName, cursor, url, loadMore, Request.Method.POST, url, listener, errorListener))
    }

    /**
     * Fills the top-users strip with one page from the place, topped up by one page from elsewhere
     * when the first has fewer than 20 rows. It never pages further, and with a null error
     * listener network failures are silent.
     */
    private fun fetchTopUsers(out: Boolean) {
        val listener = Response.Listener<String?> { response ->
            try {
                // Only the in-place reply clears the strip, so rows from elsewhere are appended
                // after it.
                if (!out) topUsersList.clear()
                // The follow-up request passes out as true, so it cannot trigger another one.
                if (addUsers(response, topUsersList) < 20 && !out) fetchTopUsers(true)
                topUsersListView.adapter!!.notifyDataSetChanged()
            } catch (e: Exception) {
            }
        }
        val url = Config().baseUrl + if (out) "index.php/app/topUsersOut" else "index.php/app/topUsers"
        queue.add(if (out) FetchTopUsersOutRequest(this, locName, 0, url, out, Request.Method.POST, url, listener, null)
            else FetchTopUsersRequest(this, locName, 0, url, out, Request.Method.POST, url, listener, null))
    }

    /**
     * Appends one UserObject per array element and returns the element count, which callers
     * compare with the page size of 20. A missing or mistyped field throws partway through, and
     * the rows before it stay appended.
     */
    private fun addUsers(response: String?, list: ArrayList<UserObject>): Int {
        val jsonArray = JSONArray(response)
        for (i in 0 until jsonArray.length()) {
            val user = jsonArray.getJSONObject(i)
            list.add(UserObject(user.getInt("userId"), user.getString("name"), user.getString("bio"), user.getString("emailAddress"),
                user.getString("sex"), user.getInt("dobYear"), user.getDouble("locLat"), user.getDouble("locLon"), user.getString("locName"),
                user.getString("profileImage"), user.getInt("age"), user.getInt("likesCount"), user.getString("premiumAccount"),
                user.getDouble("lapseTime"), user.getInt("viewersCount")))
        }
        return jsonArray.length()
    }

    fun setRefreshingSwipeFalse() {
        swipeRefreshUsers.isRefreshing = false
    }

    fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the window token of the location field, the input the search bar types into.
     */
    fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(findViewById<View>(R.id.editLocation).windowToken, 0)
    }

    fun viewUser(userId: Int) {
        // The chosen id is handed over through the currentUserId key rather than an intent extra.
        tinyDB.putInt("currentUserId", userId)
        startActivity(Intent(this, ViewUserProfileActivity::class.java))
    }

    fun confirmProfileImage(message: String) {
        // The dialog cannot be dismissed by tapping outside or pressing back. "Yes" opens the
        // image editor and "No" goes to the shared cancel listener.
        AlertDialog.Builder(this).setTitle("Profile Image").setMessage(message).setCancelable(false).setIcon(R.drawable.logo)
            .setPositiveButton("Yes") { _, _ -> startActivity(Intent(this, EditImagesActivity::class.java)) }
            .setNegativeButton("No", ConfirmProfileImageCancelListener).show()
    }

    /**
     * onClick of btnLocation: looks up the typed place; the answer fills the dialog through
     * SearchAddressResponseListener, and a chosen row reloads the list there.
     */
    fun searchAddress(view: View) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_search_address, null)
        val customDialog = AlertDialog.Builder(this).setView(dialogView).create()
        // Shown before the request, so SearchAddressResponseListener can fill the open dialog when
        // the reply comes.
        customDialog.show()
        // The typed text is URL-encoded as UTF-8. For example, "New York" becomes New+York.
        val url = Config().baseUrl + "search?format=json&q=" +
                URLEncoder.encode(findViewById<EditText>(R.id.editLocation).text.toString(), "UTF-8")
        queue.add(StringRequest(Request.Method.GET, url, SearchAddressResponseListener(this, dialogView, customDialog),
            Response.ErrorListener { dialogView.findViewById<TextView>(R.id.tvSearchTitle).setText(R.string.location_not_found) }))
    }

    /**
     * Which users the list shows (category, sex, ages, country) and who may chat with or call this
     * user (chat filter, sent with SendUsersFilterRequest).
     */
    private fun filterUsersDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_filter_users, null)
        val customDialog = AlertDialog.Builder(this).setView(dialogView).create()
        val spinnerCountry = dialogView.findViewById<Spinner>(R.id.spinnerFilterCountry)
        // These view-id to TinyDB-key maps drive both filling the form and saving it.
        val ages = mapOf(R.id.editFromAge to "fromAge", R.id.editToAge to "toAge", R.id.editChatAgeMin to "chatAgeMin", R.id.editChatAgeMax to "chatAgeMax")
        val choices = mapOf(R.id.spinnerUserCategory to "userCategory", R.id.spinnerViewSex to "viewSex",
            R.id.spinnerChatSex to "chatSex", R.id.spinnerChatUserType to "chatUserType")
        ages.forEach { (id, key) -> dialogView.findViewById<EditText>(id).setText(tinyDB.getInt(key).toString()) }
        // Spinner entries come from the layout. A stored value that is not among them leaves the
        // current selection as it is.
        choices.forEach { (id, key) -> selectItem(dialogView.findViewById(id), tinyDB.getString(key)) }
        val url = Config().baseUrl + "index.php/app/countriesList"
        // The countries arrive asynchronously, so Apply can be pressed before the country spinner
        // has any entries.
        queue.add(FetchCountriesRequest(this, url, spinnerCountry, Request.Method.POST, url, Response.Listener { response ->
            try {
                val jsonArray = JSONArray(response)
                spinnerCountry.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    List(jsonArray.length()) { jsonArray.getJSONObject(it).getString("countryName") })
                selectItem(spinnerCountry, tinyDB.getString("countryName"))
            } catch (e: Exception) {
                toastMsg("Failed loading countries, try again")
            }
        }, Response.ErrorListener { toastMsg("Failed loading countries, try again") }))
        dialogView.findViewById<Button>(R.id.btnApplyFilter).setOnClickListener {
            // An empty or non-numeric age field is saved as 0.
            ages.forEach { (id, key) -> tinyDB.putInt(key, dialogView.findViewById<EditText>(id).text.toString().toIntOrNull() ?: 0) }
            choices.forEach { (id, key) -> tinyDB.putString(key, dialogView.findViewById<Spinner>(id).selectedItem.toString()) }
            val filterUrl = Config().baseUrl + "index.php/app/saveChatFilter"
            // The chat filter is sent from the values just saved. A successful reply is ignored.
            queue.add(SendUsersFilterRequest(this, filterUrl, Request.Method.POST, filterUrl, Response.Listener { }, SendUsersFilterErrorListener))
            customDialog.dismiss()
            // Reloads from page one, using the selected country as the place name. If the country
            // list has not loaded yet, selectedItem is null and the current place is used.
            fetchUsers(0, spinnerCountry.selectedItem?.toString() ?: locName, false)
        }
        dialogView.findViewById<Button>(R.id.btnCloseFilter).setOnClickListener(FilterUsersDismissListener(customDialog))
        customDialog.show()
    }

    /**
     * Compares by toString and keeps scanning, so when several entries match, the last one is
     * selected. With no match the selection is unchanged.
     */
    private fun selectItem(spinner: Spinner, value: String) {
        for (i in 0 until spinner.count) if (spinner.getItemAtPosition(i).toString() == value) spinner.setSelection(i)
    }

    private fun goLive() {
        val input = EditText(this)
        input.hint = "Title of your live stream"
        // One listener instance serves both the dialog's button wiring and the override below.
        val start = GoLiveAlertClickListener(this, input)
        val dialog = AlertDialog.Builder(this).setTitle("Go Live").setView(input)
            .setPositiveButton("Start", start)
            .setNegativeButton("Cancel", GoLiveCancelClickListener).show()
        // Only the listener's own cancel closes the dialog, so a title that is too long stays to be shortened
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { start.onClick(dialog, AlertDialog.BUTTON_POSITIVE) }
    }

    /**
     * role is io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER (1) or CLIENT_ROLE_AUDIENCE (2).
     */
    fun gotoLiveActivity(role: Int) {
        // Stops the spinner that joinLiveStream started.
        setRefreshingSwipeFalse()
        startActivity(Intent(this, LiveActivity::class.java).putExtra("key_client_role", role))
    }

    /**
     * Watches the stream of userId, whose channel is named after the streamer (as
     * GoLiveTokenListener names it); the token comes from createToken like the streamer's.
     */
    fun joinLiveStream(name: String, userId: Int) {
        // The meeting id is the streamer's userId as text, and isOwner false marks this device as
        // a viewer.
        tinyDB.putString("currentMeetingId", userId.toString())
        tinyDB.putBoolean("isOwner", false)
        tinyDB.putString("channelName", name)
        swipeRefreshUsers.isRefreshing = true
        val url = "https://api.example/index.php/app/createToken"
        queue.add(JoinLiveStreamRequest(this, name, url, userId, Request.Method.POST, url, Response.Listener { response ->
            tinyDB.putString("channelAccessToken", response)
            gotoLiveActivity(io.agora.rtc.Constants.CLIENT_ROLE_AUDIENCE)
        }, Response.ErrorListener {
            toastMsg("Failed to Join, Try again")
            setRefreshingSwipeFalse()
        }))
    }

    /**
     * Shared by both adapters. The picture is resized to 90x90, centre-cropped and then circled. A
     * failed load falls back to the man icon only for sex "Male" and to the woman icon for any
     * other value.
     */
    private fun bindUser(card: View, user: UserObject) {
        card.findViewById<TextView>(R.id.tvUserName).text = user.name
        card.findViewById<TextView>(R.id.tvUserDetails).text = "${user.age} Yrs, ${user.locName}"
        Picasso.get().load(Config().baseUrl + "images/userimages/" + user.profileImage).placeholder(R.drawable.progress_animation)
            .error(if (user.sex == "Male") R.drawable.man128 else R.drawable.woman128).resize(90, 90).centerCrop()
            .transform(CircleTransform()).into(card.findViewById<ImageView>(R.id.userImageView))
    }

    class UserViewHolder(val card: View) : RecyclerView.ViewHolder(card)

    /**
     * Reads usersList directly. fetchUsers calls notifyDataSetChanged after each reply.
     */
    inner class UserAdapter : RecyclerView.Adapter<UserViewHolder>() {
        /**
         * Gives whoever holds this adapter, such as the click listener built in onBindViewHolder,
         * a handle on the activity.
         */
        val activity = this@MainActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            UserViewHolder(layoutInflater.inflate(R.layout.user_item_layout, parent, false))

        override fun getItemCount() = usersList.size

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user = usersList[position]
            bindUser(holder.card, user)
            // Each bind makes a fresh listener from this row's name and id and the viewer's own
            // profileImage value.
            holder.card.setOnClickListener(UserClickListener(this, user.name, user.userId, tinyDB.getString("profileImage")))
            // The last row's userId is the cursor of the next page.
            if (position >= itemCount - 1 && itemCount >= 20 && hasMoreUsers) {
                // For example, with 20 rows, binding position 19 asks for the page after that
                // row's userId.
                fetchUsers(user.userId, locName, true)
            }
        }
    }

    /**
     * Feeds the horizontal strip. It never pages, because fetchTopUsers loads at most two fixed
     * pages.
     */
    inner class TopUserAdapter : RecyclerView.Adapter<UserViewHolder>() {
        val activity = this@MainActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            UserViewHolder(layoutInflater.inflate(R.layout.user_item_layout, parent, false))

        override fun getItemCount() = topUsersList.size

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user = topUsersList[position]
            bindUser(holder.card, user)
            // This listener takes its arguments in a different order from UserClickListener:
            // adapter, id, own profile image, then name.
            holder.card.setOnClickListener(TopUserClickListener(this, user.userId, tinyDB.getString("profileImage"), user.name))
        }
    }
}
