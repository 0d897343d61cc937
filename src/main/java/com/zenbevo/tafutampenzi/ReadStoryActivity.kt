/*
 * Shows one story, with its body, like count and a paged list of comments, and lets the user post
 * and delete comments and like the story. The story and user ids come from TinyDB keys that are
 * read inside each request's getParams. Every call is a Volley form POST on AppClass.requestQueue,
 * and its callbacks update the views. onCreate sets up the bar, ads and list, then calls
 * loadStory, whose success handler starts loadComments(0,false). After that, binding the last row
 * of a full page asks for the next page, and a successful post reloads from the start.
 * commentsList is shared by the activity and the inner CommentAdapter, so every change to it must
 * be followed by a notify on the adapter attached to commentsListView.
 */
package com.zenbevo.tafutampenzi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_read_story.*

import org.json.JSONArray

class ReadStoryActivity : AppCompatActivity() {
    /**
     * Backing data for CommentAdapter. It is cleared on a fresh load, appended to on paging, and
     * shrunk by one row on a confirmed delete.
     */
    var commentsList=mutableListOf<CommentObject>()

    /**
     * Assigned first thing in onCreate, before customBar reads the title from it; touching it
     * earlier throws.
     */
    lateinit var tinyDB: TinyDB

    private var mAdView: AdView? = null
    /**
     * Index of the last fully visible row, captured just before a page is appended and scrolled
     * back to afterwards.
     */
    var scrollPosition:Int=0;
    /**
     * Row count captured in the paging response, before that page's rows are added.
     */
    var currentSize:Int=0;
    /**
     * Cleared when a page comes back empty, which stops the adapter from asking for more. It is
     * set true again after a successful post, so paging can resume on the reloaded list.
     */
    var hasMoreComments:Boolean=true
    // True while the next page is on its way, so binding the last row again does not ask for it twice.
    var loadingMore:Boolean=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_story)
        tinyDB= TinyDB(this)
        customBar()
        initAds()
        // A touch makes the field focusable again before the default handling runs, since
        // returning false lets the event go on. This lets it take focus again after the post
        // button clears it.
        editTextComment.setOnTouchListener{v, ev ->
            v.setFocusable(true)
            v.setFocusableInTouchMode(true)
            false
        }
        // Hide the banner while typing a comment
        editTextComment.setOnFocusChangeListener{v, hasFocus ->
            if (hasFocus) {
                adViewReadStory.setVisibility(View.GONE);
            } else {
                adViewReadStory.setVisibility(View.VISIBLE);
            }
        }

        // The layout manager must be in place before loadComments casts it to LinearLayoutManager
        // to read the visible position.
        setLayoutManager()
        loadStory()

        btnPostComment.setOnClickListener {
            val commentBody=editTextComment.text.toString()
            // Blank or whitespace-only text sends no request and leaves the field focused.
            if(!commentBody.isBlank()){
                sendCommentToServer(commentBody)
                editTextComment.clearFocus()
            }
        }

        btnLikeStory.setOnClickListener{
            likeStory(tvLikesCont)
        }
    }

    /**
     * A vertical, non-reversed linear list. The scroll restore in loadComments casts the layout
     * manager to LinearLayoutManager, so it must stay that type.
     */
    private fun setLayoutManager(){
        commentsListView.setHasFixedSize(false)
        commentsListView.setNestedScrollingEnabled(false)
        commentsListView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false))
    }

    private fun customBar(){
        // Replaces the default bar with action_bar_layout and shows the stored story title in its
        // tvTitle. The !! calls throw if the theme gives no action bar or the layout lacks that
        // view.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)
        val view:View? = supportActionBar!!.getCustomView()
        val tvTitle:TextView=view!!.findViewById(R.id.tvTitle)
        tvTitle.text=tinyDB.getString("storyTitle")
    }

    /**
     * True when the system reports any active network; it does not check that the network actually
     * reaches the server.
     */
    fun isConnected(): Boolean{
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        if (info == null) {
            return false
        }
        return true
    }

    private fun initAds(){
        // If the device is offline at start, ads are never initialised here and mAdView stays
        // null.
        if(isConnected()){
            // The banner is looked up and loaded only in the initialisation-complete callback, so
            // mAdView is null until that callback runs.
            MobileAds.initialize(this) {
                mAdView = findViewById(R.id.adViewReadStory)
                val adRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                mAdView!!.setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        println("Ad Loaded")
                    }

                })
            }
        }
    }

    /**
     * Fetches the story and fills in the body and like count; comments are requested only after
     * this succeeds. An empty array, bad JSON and a network error all show the same toast.
     */
    private fun loadStory(){
        toastMsgShort("Loading story...")
        val url=Config().baseUrl + "index.php/stories/storyDetails"
        val queue = AppClass.requestQueue
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                try{
                    val array = JSONArray(response)
                    var len = array.length()
                    if (len > 0) {
                        // Every field is read for each element, and getInt/getString throw on a
                        // missing key, which sends the whole response to the catch. Only storyBody
                        // and likesCount reach the screen, and each element calls loadComments
                        // once.
                        for (i in 0 until len) {
                            val jsonObject = array.getJSONObject(i)
                            val storyId =jsonObject.getInt("storyId")
                            val storyTitle=jsonObject.getString("storyTitle")
                            val categoryId=jsonObject.getInt("categoryId")
                            val likesCount=jsonObject.getInt("likesCount")
                            val commentsCount=jsonObject.getInt("commentsCount")
                            val storyDate=jsonObject.getString("storyDate")
                            val storyUserId=jsonObject.getInt("storyUserId")
                            val storyUserName=jsonObject.getString("storyUserName")
                            val storyUserPhoto=jsonObject.getString("storyUserPhoto")
                            val storyBody=jsonObject.getString("storyBody")
                            val storyUserSex=jsonObject.getString("sex")
                            val storyUserAccPremium=jsonObject.getString("premiumAccount")

                            tvStoryBody.setText(storyBody)
                            tvLikesCont.setText("Likes $likesCount")
                            // cId 0 asks for the first page, and addOn false clears any older
                            // list.
                            loadComments(0,false)
                        }
                    } else
                    { toastMsgShort("Error loading Story, try again") }
                }catch (e: Exception) { toastMsgShort("Error loading Story, try again") }
            },
            Response.ErrorListener {e->
                toastMsgShort("Error loading Story, try again")
            })
        {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Both ids are read when Volley builds the request body, so the values stored in
                // TinyDB at that moment are sent.
                params["storyId"] = tinyDB.getInt("storyId").toString()
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }

        // The first try waits 50000 ms. Up to 10 retries follow, with the timeout grown by the
        // default backoff multiplier after each.
        postRequest.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(postRequest)
    }

    /**
     * cId is the id of the last comment already shown, or 0 for the first page. addOn true appends
     * the returned rows, and false replaces the list.
     */
    private fun loadComments(cId:Int,addOn:Boolean){
        if(commentsList.size>0){
            // Clearing and notifying before the request keeps the adapter from binding rows that
            // were removed while the reload is in flight.
            if(!addOn){ commentsList.clear(); commentsListView.adapter?.notifyDataSetChanged() }
        }
        val url=Config().baseUrl + "index.php/stories/commentsList"
        val queue = AppClass.requestQueue
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                // Remember where the user was so the list can be restored after appending
                if(addOn){
                    loadingMore=false
                    // A new CommentAdapter reads the same commentsList, so this is the list size
                    // before this page is added.
                    currentSize = CommentAdapter().getItemCount()
                    // For example, if binding row 19 of 20 triggered paging, this is the last
                    // fully visible index. After the new rows are added, the list scrolls back to
                    // it.
                    scrollPosition=(commentsListView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                }
                try{
                    val array = JSONArray(response)
                    var len = array.length()
                    // An empty page sets hasMoreComments to false and redraws nothing, so paging
                    // stops until a successful post.
                    if (len > 0) {
                        for (i in 0 until len) {
                            val jsonObject = array.getJSONObject(i)
                            val commentId =jsonObject.getInt("commentId")
                            val commentStoryId=jsonObject.getInt("commentStoryId")
                            val commentUserId=jsonObject.getInt("commentUserId")
                            val commentBody=jsonObject.getString("commentBody")
                            val commentDate=jsonObject.getString("commentDate")
                            val userProfileImg=jsonObject.getString("userProfileImg")
                            val userSex=jsonObject.getString("userSex")
                            val userName=jsonObject.getString("userName")

                            commentsList.add(CommentObject(commentId,commentBody,commentDate,commentStoryId,commentUserId,userProfileImg,userSex,userName))
                        }
                        if(!addOn){
                            // A fresh load attaches a new adapter instead of notifying the old
                            // one.
                            commentsListView.adapter=CommentAdapter()
                            CommentAdapter().notifyDataSetChanged()
                        }
                        if(addOn){
                            commentsListView.adapter?.notifyDataSetChanged()
                            commentsListView.scrollToPosition(scrollPosition)
                        }
                    }
                    else{ hasMoreComments=false }
                }catch (e: Exception) { toastMsgShort("Error loading Comments, try again") }
            },
            Response.ErrorListener {e->
                if(addOn) loadingMore=false
                // loadingMore is cleared on failure too, so the next bind of the last row can
                // request the same page again.
                toastMsgShort("Error loading Comments, try again")
            })
        {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["commentId"] = cId.toString()
                params["storyId"] = tinyDB.getInt("storyId").toString()
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }

        postRequest.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(postRequest)
    }

    private fun toastMsgShort(msg:String){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Passes the chosen id to ViewUserProfileActivity through TinyDB under currentUserId, not as
     * an intent extra.
     */
    internal fun viewUser(userId:Int){
        tinyDB.putInt("currentUserId",userId)
        startActivity(Intent(this@ReadStoryActivity, ViewUserProfileActivity::class.java))
    }

    /**
     * The button is disabled and the field emptied at once. Every outcome re-enables the button,
     * and every failure puts the text back so it is not lost.
     */
    private fun sendCommentToServer(commentBody:String){
        btnPostComment.isEnabled=false;
        editTextComment.setText("")
        toastMsgShort("Processing, please wait...")
        val url=Config().baseUrl + "index.php/stories/saveComment"
        val queue = AppClass.requestQueue
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                if(response=="SUCCESS"){
                    toastMsgShort("Sent successfully")
                    btnPostComment.isEnabled=true;
                    hasMoreComments=true
                    // A successful post reloads comments from the first page, with paging turned
                    // back on.
                    loadComments(0,false)
                }
                else{
                    toastMsgShort("Failed to Send, Try again")
                    editTextComment.setText(commentBody)
                    btnPostComment.isEnabled=true;
                }
            },
            Response.ErrorListener {e->
                toastMsgShort("Failed, Try again")
                editTextComment.setText(commentBody)
                btnPostComment.isEnabled=true;
            })
        {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["commentBody"] = commentBody
                params["userId"] = tinyDB.getInt("userId").toString()
                params["storyId"] = tinyDB.getInt("storyId").toString()

                return params
            }
        }

        // Every attempt saves the comment, so it is sent once, not retried.
        postRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(postRequest)
    }

    /**
     * Unlike the other handlers, this one matches the response by substring. SUCCESS or DUBLICATE
     * disables the like button, and a body with none of the three markers shows nothing.
     */
    private fun likeStory(tvLikes:TextView){
        toastMsgShort("Processing..")
        val url=Config().baseUrl + "index.php/stories/likeStory"
        val queue = AppClass.requestQueue
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                if(response.contains("SUCCESS")){
                    // The shown count is TinyDB's likesCount plus one, not the number read in
                    // loadStory; a stored 7 shows "Likes 8".
                    val likes=tinyDB.getInt("likesCount") + 1
                    toastMsgShort("Liked")
                    tvLikes.setText("Likes $likes")
                    btnLikeStory.isEnabled=false
                }
                else if(response.contains("DUBLICATE")){
                    toastMsgShort("Liked")
                    btnLikeStory.isEnabled=false
                }
                else if(response.contains("Try Again")){ toastMsgShort("Failed, Try again") }
            },
            Response.ErrorListener { e ->
                toastMsgShort("Failed, Try again")
            })
        {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // The user's name and the story title from TinyDB are sent along with the three
                // ids.
                params["name"]   = tinyDB.getString("name");
                params["userId"] = tinyDB.getInt("userId").toString()
                params["storyId"] = tinyDB.getInt("storyId").toString()
                params["storyTitle"] = tinyDB.getString("storyTitle")
                params["storyUserId"] = tinyDB.getInt("storyUserId").toString()
                return params
            }
        }

        postRequest.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(postRequest)
    }

    /**
     * Declared inner so it can read commentsList and tinyDB and call the activity's viewUser,
     * loadComments and hasMoreComments directly.
     */
    inner class CommentAdapter : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>(){
        override fun onBindViewHolder(holder: CommentAdapter.CommentViewHolder, position: Int) {
            val comment = commentsList[position]
            val commentId = comment.commentId
            val commentUserId = comment.commentUserId
            val userProfileImg = comment.userProfileImg
            val userSex = comment.userSex
            val userName = comment.userName
            val commentBody = comment.commentBody
            val commentDate = comment.commentDate

            holder.card.findViewById<TextView>(R.id.tvUserName).text=userName
            holder.card.findViewById<TextView>(R.id.tvCommentBody).text=commentBody
            holder.card.findViewById<TextView>(R.id.tvCommentDate).text=commentDate

            holder.card.setOnClickListener{ viewUser(commentUserId) }
            // adapterPosition is read when the button is pressed, so it accounts for rows removed
            // after this bind.
            holder.card.findViewById<Button>(R.id.btnDeleteComment).setOnClickListener {
                confirmDeleteComment(commentId.toString(),holder.adapterPosition)
            }

            // Only the author of a comment may delete it
            if(tinyDB.getInt("userId") == commentUserId) {
                holder.card.findViewById<Button>(R.id.btnDeleteComment).setVisibility(View.VISIBLE);
            }
            else{
                holder.card.findViewById<Button>(R.id.btnDeleteComment).setVisibility(View.GONE);
            }

            val config=Config()
            // Any userSex other than "Male" falls back to the woman image on error. The image is
            // resized to 40×40 and centre-cropped before the circle transform.
            if(userSex=="Male") {
                Picasso.get().load(config.baseUrl + "images/userimages/" + userProfileImg)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.man128)
                    .resize(40,40).centerCrop()
                    .transform(CircleTransform())
                    .into(holder.card.findViewById<ImageView>(R.id.userImageView))
            }
            else{
                Picasso.get().load(config.baseUrl + "images/userimages/" + userProfileImg)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.woman128)
                    .resize(40,40).centerCrop()
                    .transform(CircleTransform())
                    .into(holder.card.findViewById<ImageView>(R.id.userImageView))
            }

            // Last item of a full page reached: fetch the next page after this comment
            if(position >= itemCount - 1 && itemCount >= 20 && hasMoreComments == true && !loadingMore){
                loadingMore=true
                loadComments(commentId,true)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_layout,parent,false)
            return CommentViewHolder(view)
        }

        override fun getItemCount(): Int { return commentsList.size }

        /**
         * The row is removed locally before the server answers, so a failed delete only shows a
         * toast and the row stays hidden until the next reload.
         */
        internal fun confirmDeleteComment(commentId:String,position:Int){
            val builder = AlertDialog.Builder(this@ReadStoryActivity)
            builder.setTitle("Confirm Delete")
            builder.setMessage("Are you sure you want to Delete this Comment?")
            builder.setCancelable(false)
            builder.setIcon(R.drawable.logo)
            builder.setPositiveButton("Yes") { di, i ->
                commentsList.removeAt(position)
                notifyItemRemoved(position)
                deleteStoryComment(commentId)
            }
            builder.setNegativeButton("No") { di, i ->
                di.cancel()
            }
            val dialog = builder.create()
            dialog.show()
        }

        /**
         * Holds the inflated comment_layout; onBindViewHolder looks up its child views by id on
         * every bind.
         */
        inner class CommentViewHolder(val card: View): RecyclerView.ViewHolder(card)
    }

    /**
     * Only an exact SUCCESS reply shows the success toast; the list itself was already changed by
     * confirmDeleteComment.
     */
    internal fun deleteStoryComment(commentId:String){
        val url=Config().baseUrl + "index.php/stories/deleteStoryComment"
        val queue = AppClass.requestQueue
        val postRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                if(response=="SUCCESS"){
                    toastMsgShort("Deleted successfully")
                }
                else{
                    toastMsgShort("Failed to Delete, Try again")
                }
            },
            Response.ErrorListener {e->
                toastMsgShort("Failed to Delete, Try again")
            })
        {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["commentId"] = commentId
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }

        // Uses the same 50000 ms timeout and up to 10 retries as the read requests.
        postRequest.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(postRequest)
    }

}
