/*
 * Loads the user's chats from index.php/app/myChats in pages and shows them through an inner
 * adapter that reads usersList directly. A full reload clears the list and, once rows arrive,
 * installs a new adapter. A paged load starts when the last row of a list of at least 20 is bound.
 * It sends that row's chatId, appends the results, and scrolls back to where the user was. An
 * empty page ends paging. Tapping a row stores the other person's id, name and location in TinyDB
 * and then opens ChatActivity.
 */
package com.zenbevo.tafutampenzi

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.squareup.picasso.Picasso

import org.json.JSONArray

/**
 * The people the user chats with, listed and paged as MyLikesActivity lists likes; a row opens
 * the chat with that person.
 */
class MyChatsActivity : AppCompatActivity() {

    var usersList = mutableListOf<Chat>()
    /**
     * The last fully visible row, saved before a page is appended and scrolled back to afterwards.
     */
    var scrollPosition = 0
    /**
     * Cleared when a page comes back empty. Every full reload resets it.
     */
    var hasMoreChats = true

    lateinit var tinyDB: TinyDB
    private val chatsListView by lazy { findViewById<RecyclerView>(R.id.chatsListView) }
    private val swipeRefreshChats by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeRefreshChats) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_chats)
        setTitle(R.string.my_chats_title)
        chatsListView.setHasFixedSize(true)
        chatsListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        tinyDB = TinyDB(this)
        loadChats(0, false)

        swipeRefreshChats.setOnRefreshListener { loadChats(0, false) }
    }

    private fun openChat(chat: Chat) {
        // The chat partner is handed over through these toUser* keys rather than intent extras.
        tinyDB.putInt("toUserId", chat.theUserId)
        tinyDB.putString("toUserName", chat.userName)
        tinyDB.putDouble("toUserLat", chat.locLat)
        tinyDB.putDouble("toUserLon", chat.locLon)
        tinyDB.putString("toUserAddress", chat.locName)
        startActivity(Intent(this, ChatActivity::class.java))
    }

    private fun loadChats(id: Int, loadMore: Boolean) {
        swipeRefreshChats.isRefreshing = true
        if (!loadMore) {
            // A full reload empties the list straight away, before the reply arrives.
            usersList.clear()
            hasMoreChats = true
        }
        val url = Config().baseUrl + "index.php/app/myChats"

        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                if (loadMore) {
                    // Read before the new rows are added, so it still points at what the user was
                    // looking at.
                    scrollPosition = (chatsListView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                }
                try {
                    val jsonArray = JSONArray(response)
                    val arraySize = jsonArray.length()
                    // An empty array shows "No Chats Found" even on a paged load, and it stops
                    // further paging.
                    if (arraySize > 0) {
                        for (i in 0 until arraySize) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            usersList.add(Chat(jsonObject.getInt("chatId"), jsonObject.getString("userName"),
                                jsonObject.getString("profilePic"), jsonObject.getInt("theUserId"), jsonObject.getString("lastUpdate"),
                                jsonObject.getDouble("locLat"), jsonObject.getDouble("locLon"), jsonObject.getString("locName")))
                        }
                        if (!loadMore) {
                            // A full reload sets a new adapter instead of notifying the old one.
                            chatsListView.adapter = ChatAdapter()
                        }
                        if (loadMore) {
                            chatsListView.adapter?.notifyDataSetChanged()
                            chatsListView.scrollToPosition(scrollPosition)
                        }
                    } else {
                        toastMsg("No Chats Found")
                        hasMoreChats = false
                    }
                } catch (je: Exception) {
                    toastMsg("Error loading chats, try again")
                }
                // Runs after both the success path and a parse error, so the spinner always stops
                // once a reply arrives.
                swipeRefreshChats.isRefreshing = false
            },
            Response.ErrorListener {
                toastMsg("Try to Reload again")
                swipeRefreshChats.isRefreshing = false
            }) {
            // chatId is the paging cursor, 0 for the first page. userId is the logged-in user.
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> = mapOf(
                "chatId" to id.toString(),
                "userId" to tinyDB.getInt("userId").toString()
            )
        }
        AppClass.requestQueue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val chat = usersList[position]
            holder.card.findViewById<TextView>(R.id.tvUserName).text = chat.userName
            holder.card.findViewById<TextView>(R.id.tvChatDate).text = chat.lastUpdate
            // The picture is loaded at 50x50, centre-cropped and circled. The launcher icon stands
            // in when it fails to load.
            Picasso.get().load(Config().baseUrl + "images/userimages/" + chat.profilePic)
                .placeholder(R.drawable.progress_animation)
                .resize(50, 50)
                .error(R.mipmap.ic_launcher_round)
                .centerCrop(Gravity.CENTER)
                .transform(CircleTransform())
                .into(holder.card.findViewById<ImageView>(R.id.imgProfilePic))
            holder.card.setOnClickListener { openChat(chat) }
            // For example, with 20 chats, binding row 19 asks for the chats after that row's
            // chatId. A list of fewer than 20 rows never pages.
            if (position >= itemCount - 1 && itemCount >= 20 && hasMoreChats) {
                loadChats(chat.chatId, true)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_list_item, parent, false))

        override fun getItemCount() = usersList.size

        inner class MessageViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }
}
