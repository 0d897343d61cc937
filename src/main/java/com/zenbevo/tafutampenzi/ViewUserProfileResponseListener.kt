/*
 * Turns the profile reply into a filled profile screen. onResponse first dismisses the loading
 * dialog and reads the user's fields. It then sets the name, details and like count, and gives the
 * like, chat, call and map buttons listeners that carry the values they need. Next it posts for
 * the user's photos. fetchImages appends them to the activity's imagesList and attaches the slider
 * adapter and pager indicator only after the list is filled.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator

import org.json.JSONArray

/**
 * Builds the profile from the viewUserProfile reply (one user in a JSON array): fills the view,
 * wires the like, chat, call and map buttons to the viewed user, then loads the user's photos.
 */
class ViewUserProfileResponseListener(
    val activity: ViewUserProfileActivity,
    val userId: Int,
    val view: View,
    private val customDialog: AlertDialog,
    val premiumExpired: String
) : Response.Listener<String> {

    override fun onResponse(response: String) {
        // Dismissed before parsing, so the dialog closes even when the reply cannot be read.
        customDialog.dismiss()
        try {
            val user = JSONArray(response).getJSONObject(0)
            // These nine fields are read before any view is touched, so a missing one throws and
            // leaves every view unchanged. age, sex, bio, profileImage and premiumAccount are read
            // later, so a missing one of those leaves the earlier views filled and the photos
            // unloaded.
            val name = user.getString("name")
            val likesCount = user.getInt("likesCount")
            val locLat = user.getDouble("locLat")
            val locLon = user.getDouble("locLon")
            val locName = user.getString("locName")
            val chatAgeMin = user.getInt("chatAgeMin")
            val chatAgeMax = user.getInt("chatAgeMax")
            val chatSex = user.getString("chatSex")
            val chatUserType = user.getString("chatUserType")
            view.findViewById<TextView>(R.id.tvProfileName).text = activity.getString(R.string.profile_name_age, name, user.getInt("age"))
            view.findViewById<TextView>(R.id.tvProfileDetails).text =
                activity.getString(R.string.profile_details, user.getString("sex"), locName, user.getString("bio"))
            view.findViewById<TextView>(R.id.tvLikesCountProfile).text = activity.getString(R.string.profile_likes_count, likesCount)
            // The like listener gets the count from this reply, not a live value.
            view.findViewById<View>(R.id.btnLikeProfile).setOnClickListener(LikeClickListener(this, likesCount))
            view.findViewById<View>(R.id.btnChatProfile).setOnClickListener(
                ChatUserClickListener(this, chatAgeMin, chatAgeMax, chatSex, userId, name, locLat, locLon, locName, chatUserType))
            view.findViewById<View>(R.id.btnCallProfile).setOnClickListener(CallUserClickListener(this, userId, chatAgeMin,
                chatAgeMax, chatSex, name, user.getString("profileImage"), locLat, locLon, locName, chatUserType))
            view.findViewById<View>(R.id.btnMapProfile).setOnClickListener(ToUserMapClickListener(this, locLat, locLon, locName, name))
            fetchImages(user.getString("premiumAccount"))
        } catch (e: Exception) {
            activity.toastMsg("Error loading profile, try again")
        }
    }

    private fun fetchImages(premiumAccount: String) {
        val imagesListView = view.findViewById<RecyclerView>(R.id.imagesListView)
        val pagerIndicator = view.findViewById<IndefinitePagerIndicator>(R.id.pagerIndicator)
        val url = Config().baseUrl + "index.php/app/userImages"
        activity.queue.add(FetchUserImagesRequest(activity, userId, url, activity.imagesList, imagesListView, premiumAccount,
            pagerIndicator, Request.Method.POST, url, Response.Listener { reply ->
                try {
                    val images = JSONArray(reply)
                    for (i in 0 until images.length()) {
                        // Each entry needs imgId and imgName. A bad entry stops the loop: the
                        // entries already added stay in the list, and the adapter is not attached.
                        activity.imagesList.add(ImageSlide(images.getJSONObject(i).getInt("imgId"), images.getJSONObject(i).getString("imgName")))
                    }
                    imagesListView.adapter = ViewUserProfileActivity.ImageAdapter(activity, null)
                    pagerIndicator.attachToRecyclerView(imagesListView)
                } catch (e: Exception) {
                    activity.toastMsg("Error loading photos, try again")
                }
            }, Response.ErrorListener { }))
    }
}
