package com.zenbevo.tafutampenzi

import android.app.Activity
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Stories (list, filter, write, read, like, comment, delete) and the privacy policy. */
class StoriesTest : AppTest() {

    @Test
    fun storiesFromMainMenuWriteReadLikeAndComment() {
        val me = login()
        val theirs = story(other("Rehema"), "First love", 1)
        val main = start(MainActivity::class.java)
        // The menu click only records an intent; the next screen is built from that intent by
        // start.
        shadowOf(main).clickMenuItem(R.id.action_stories)
        val stories = start(StoriesActivity::class.java, nextStarted(main))
        assertTrue(waitFor { stories.usersList.any { it.storyId == theirs.storyId } })

        // Write a story in the Marriage category
        shadowOf(stories).clickMenuItem(R.id.action_post_story)
        val write = start(WriteStoryActivity::class.java, nextStarted(stories))
        val category = write.findViewById<Spinner>(R.id.spinnerCategory)
        assertTrue(waitFor { category.count == 4 })
        // The position of Marriage is looked up rather than fixed, because the spinner's order
        // comes from the backend.
        category.setSelection((0 until 4).first { category.getItemAtPosition(it) == "Marriage" })
        write.findViewById<EditText>(R.id.editTitle).setText("Our wedding")
        write.findViewById<EditText>(R.id.editBody).setText("We met on this app")
        write.findViewById<View>(R.id.btnSend).performClick()
        assertTrue(waitFor { write.isFinishing })
        assertEquals("Sent successfully", lastToast())
        val mine = server.stories.single { it.userId == me.userId }
        // Marriage is expected to be saved as category 2.
        assertEquals(listOf("Our wedding", "We met on this app", "2"), listOf(mine.storyTitle, mine.storyBody, "${mine.categoryId}"))

        // Read theirs, like it, comment on it
        row(stories, theirs.storyId).findViewById<View>(R.id.tvStoryTitle).performClick()
        val read = start(ReadStoryActivity::class.java, nextStarted(stories))
        assertEquals(theirs.storyId, tinyDB.getInt("storyId"))
        assertTrue(waitFor { read.findViewById<TextView>(R.id.tvStoryBody).text.toString() == theirs.storyBody })
        assertEquals("First love", read.supportActionBar!!.customView.findViewById<TextView>(R.id.tvTitle).text.toString())
        read.findViewById<View>(R.id.btnLikeStory).performClick()
        assertTrue(waitFor { read.findViewById<TextView>(R.id.tvLikesCont).text.toString() == "Likes 1" })
        // The like button disables itself once the like is accepted.
        assertFalse(read.findViewById<View>(R.id.btnLikeStory).isEnabled)
        assertEquals(setOf(me.userId), server.storyLikes[theirs.storyId])
        read.findViewById<EditText>(R.id.editTextComment).setText("So sweet")
        read.findViewById<View>(R.id.btnPostComment).performClick()
        assertTrue(waitFor { read.commentsList.any { it.commentBody == "So sweet" } })
        assertEquals("Sent successfully", lastToast())
        assertTrue(server.comments.any { it.storyId == theirs.storyId && it.userId == me.userId && it.commentBody == "So sweet" })
    }

    @Test
    fun filterSendsCountryAndCategoryThenPagesToTheEnd() {
        login()
        val poster = other()
        // Twenty-five stories in category 3 need more than one page, given a first page of at
        // least 20.
        val ids = (1..25).map { story(poster, "Friends $it", 3).storyId }
        val stories = start(StoriesActivity::class.java)
        assertTrue(waitFor { stories.usersList.size >= 20 })
        shadowOf(stories).clickMenuItem(R.id.action_search)
        val filter = ShadowDialog.getLatestDialog()
        assertTrue(waitFor { stories.countriesList.isNotEmpty() })
        filter.findViewById<Spinner>(R.id.spinnerCountry).setSelection(stories.countriesList.indexOfFirst { it.countryName == "Tanzania" })
        filter.findViewById<Spinner>(R.id.spinnerStoryCategory).setSelection(3)
        val before = received("storiesList").size
        filter.findViewById<Button>(R.id.btnSearchCountry).performClick()
        assertFalse(filter.isShowing)
        assertTrue(waitFor { stories.usersList.size >= 20 })
        val sent = received("storiesList")[before].params
        // The first filtered page sends country 1 for Tanzania, category 3 for spinner position 3,
        // "Yes" for in-country, and 0 as the story cursor.
        assertEquals(listOf("1", "3", "Yes", "0"), listOf(sent["countryId"], sent["categoryId"], sent["storiesInCountry"], sent["storyId"]))
        // Recorded so the paging below can be shown to leave no extra request threads behind.
        val threads = requestThreads()
        var pages = 0
        // Capped at 20 rounds so the test ends even if hasMoreStories never clears.
        while (stories.hasMoreStories && pages++ < 20) {
            val size = stories.usersList.size
            row(stories, stories.usersList.last().storyId)
            // Binding the last position again is what asks for the next page; the wait's result is
            // ignored because the loop condition checks progress.
            list(stories).bindAgain(stories.usersList.size - 1)
            waitFor { stories.usersList.size > size || !stories.hasMoreStories }
        }
        assertEquals(threads, requestThreads())
        assertFalse(stories.hasMoreStories)
        assertTrue(stories.usersList.all { it.categoryId == 3 })
        val shown = stories.usersList.map { it.storyId }
        assertTrue(shown.containsAll(ids))
        // No story appears twice across pages.
        assertEquals(shown.size, shown.toSet().size)
        val asked = received("storiesList").size
        // After the last page, redrawing and binding the last row must send no further storiesList
        // request.
        list(stories).adapter!!.notifyDataSetChanged()
        row(stories, stories.usersList.last().storyId)
        waitFor(500)
        assertEquals(asked, received("storiesList").size)
        // A refresh clears the end-of-list state so paging can begin again.
        pullToRefresh(stories)
        assertTrue(stories.hasMoreStories)
    }

    @Test
    fun onlyTheAuthorDeletesAStoryOrAComment() {
        val me = login()
        val author = other("Juma")
        val mine = story(me, "Mine", 4)
        val kept = story(me, "Kept", 4)
        val theirs = story(author, "Theirs", 4)
        val stories = start(StoriesActivity::class.java)
        assertTrue(waitFor { stories.usersList.map { it.storyId }.containsAll(listOf(mine.storyId, theirs.storyId)) })
        // The delete button is hidden on stories by other authors.
        assertEquals(View.GONE, row(stories, theirs.storyId).findViewById<View>(R.id.btnDeleteStory).visibility)
        row(stories, mine.storyId).findViewById<View>(R.id.btnDeleteStory).performClick()
        pressButton(latestAlertDialog(), DialogInterface.BUTTON_POSITIVE)
        // Checked without waiting: the row leaves the list at once, before the backend replies.
        assertFalse(stories.usersList.any { it.storyId == mine.storyId })
        assertTrue(waitFor { lastToast() == "Deleted successfully" })
        assertFalse(server.stories.any { it.storyId == mine.storyId })
        // Calling deleteStory directly gets past the hidden button, and the backend refuses
        // because this user is not the author.
        stories.deleteStory(theirs.storyId.toString())
        assertTrue(waitFor { lastToast() == "Failed to Delete, Try again" })
        assertTrue(server.stories.any { it.storyId == theirs.storyId })
        // Out of reach of the backend, the screen says so too
        ShadowToast.reset()
        offline {
            stories.deleteStory(kept.storyId.toString())
            assertTrue(waitFor { lastToast() == "Failed to Delete, Try again" })
        }
        assertTrue(server.stories.any { it.storyId == kept.storyId })

        // Comments: 25 of theirs and one of mine, in pages
        repeat(25) { comment(author, theirs, "Comment $it") }
        comment(me, theirs, "My comment")
        val read = read(theirs)
        // Twenty-five of the author's comments plus one of mine makes 26.
        assertTrue(waitFor { read.commentsList.size == 26 })
        val comments = read.findViewById<RecyclerView>(R.id.commentsListView)
        // Past the last page, binding the last comment again asks for nothing more
        val cursor = "${read.commentsList.last().commentId}"
        comments.rowAt(25)
        comments.bindAgain(25)
        waitFor(500)
        comments.bindAgain(25)
        waitFor(300)
        // Two rebinds past the end still send only one request with this cursor.
        assertEquals(1, received("commentsList").count { it.s("commentId") == cursor && it.s("storyId") == "${theirs.storyId}" })
        assertEquals(View.GONE, comments.rowAt(read.commentsList.indexOfFirst { it.commentUserId == author.userId }).findViewById<View>(R.id.btnDeleteComment).visibility)
        val myRow = comments.rowAt(read.commentsList.indexOfFirst { it.commentUserId == me.userId })
        myRow.findViewById<View>(R.id.btnDeleteComment).performClick()
        val confirm = latestAlertDialog()
        assertTrue(textsIn(confirm).contains("Confirm Delete"))
        pressButton(confirm, DialogInterface.BUTTON_POSITIVE)
        assertTrue(waitFor { lastToast() == "Deleted successfully" })
        assertFalse(server.comments.any { it.userId == me.userId && it.storyId == theirs.storyId })
        // 26 minus the deleted one leaves 25 in the list.
        assertEquals(25, read.commentsList.size)
        // The first remaining comment belongs to the author, so deleting it as me is refused.
        read.deleteStoryComment(server.comments.first { it.storyId == theirs.storyId }.commentId.toString())
        assertTrue(waitFor { lastToast() == "Failed to Delete, Try again" })
    }

    @Test
    fun aStoryIsLikedOnce() {
        val me = login()
        val theirs = story(other(), "Once", 1)
        val read = read(theirs)
        read.findViewById<View>(R.id.btnLikeStory).performClick()
        assertTrue(waitFor { read.findViewById<TextView>(R.id.tvLikesCont).text.toString() == "Likes 1" })
        // Opened again from the refreshed list (1 like): the backend answers DUBLICATE and the count stays
        val again = read(theirs, likes = 1)
        assertTrue(waitFor { again.findViewById<TextView>(R.id.tvLikesCont).text.toString() == "Likes 1" })
        again.findViewById<View>(R.id.btnLikeStory).performClick()
        assertTrue(waitFor { !again.findViewById<View>(R.id.btnLikeStory).isEnabled })
        assertEquals("Liked", lastToast())
        assertEquals("Likes 1", again.findViewById<TextView>(R.id.tvLikesCont).text.toString())
        assertEquals(setOf(me.userId), server.storyLikes[theirs.storyId])
        // The story is gone: "Try Again" leaves the button as it was
        val goneStory = story(other(), "Gone", 1)
        val gone = read(goneStory)
        // The story is deleted behind the screen, so the like that follows is refused.
        backendPost("stories/deleteStory", "storyId" to goneStory.storyId, "userId" to goneStory.userId)
        val likes = received("likeStory").size
        gone.findViewById<View>(R.id.btnLikeStory).performClick()
        // Waiting for the request to arrive and then a little longer lets the refusal reach the
        // screen before the button is checked.
        assertTrue(waitFor { received("likeStory").size > likes })
        waitFor(300)
        assertTrue(gone.findViewById<View>(R.id.btnLikeStory).isEnabled)
    }

    @Test
    fun emptyStoryOrCommentIsNotSent() {
        login()
        // Sent before the categories came: a category is asked for
        offline {
            val early = start(WriteStoryActivity::class.java)
            early.findViewById<EditText>(R.id.editTitle).setText("Early")
            early.findViewById<EditText>(R.id.editBody).setText("Before the categories")
            early.findViewById<View>(R.id.btnSend).performClick()
            // Checked without waiting: the toast is shown as part of the click.
            assertEquals("Choose a Category", lastToast())
        }
        val write = start(WriteStoryActivity::class.java)
        assertTrue(waitFor { write.findViewById<Spinner>(R.id.spinnerCategory).count > 0 })
        // A title that is only a space counts as empty.
        write.findViewById<EditText>(R.id.editTitle).setText(" ")
        write.findViewById<EditText>(R.id.editBody).setText("Only a body")
        write.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("Enter Story Title and Body", lastToast())
        assertFalse(write.isFinishing)

        val theirs = story(other(), "Quiet", 2)
        val read = read(theirs)
        val box = read.findViewById<EditText>(R.id.editTextComment)
        box.setText("   ")
        read.findViewById<View>(R.id.btnPostComment).performClick()
        waitFor(300)
        // A whitespace-only comment never reaches the backend.
        assertTrue(received("saveComment").none { it.params["storyId"] == "${theirs.storyId}" })
        // A refused comment comes back into the box
        backendPost("stories/deleteStory", "storyId" to theirs.storyId, "userId" to theirs.userId)
        box.setText("Hello")
        read.findViewById<View>(R.id.btnPostComment).performClick()
        assertTrue(waitFor { lastToast() == "Failed to Send, Try again" })
        assertEquals("Hello", box.text.toString())
        assertTrue(read.findViewById<View>(R.id.btnPostComment).isEnabled)
        waitFor(300)
        // The story with the blank title was never posted, even after further waiting.
        assertTrue(received("saveStory").none { it.params["storyBody"] == "Only a body" })
    }

    @Test
    fun policyOpensFromTheWritingScreensAndClosesOffline() {
        login()
        val write = start(WriteMessageActivity::class.java)
        clickPolicy(write)
        val policy = start(PolicyActivity::class.java, nextStarted(write))
        val shown = shadowOf(policy.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The policy URL ends with the first word of the app name.
        assertEquals("https://policy.example/index.php/home/policy/" + context.getString(R.string.app_name).split(" ")[0], shown)
        assertFalse(policy.isFinishing)

        val story = start(WriteStoryActivity::class.java)
        clickPolicy(story)
        val intent = nextStarted(story)!!
        assertEquals(PolicyActivity::class.java.name, intent.component!!.className)
        // With no active network, the policy screen shows a toast and closes instead of loading.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = start(PolicyActivity::class.java, intent)
        assertEquals("There is NO INTERNET CONNECTION", lastToast())
        assertTrue(offline.isFinishing)
    }

    // ---- helpers ----

    private fun story(user: Backend.User, title: String, categoryId: Int): Backend.Story {
        // A nanoTime suffix makes the body unique, so the single lookup finds exactly this story.
        val body = "$title ${System.nanoTime()}"
        assertEquals("SUCCESS", backendPost("stories/saveStory", "userId" to user.userId, "storyTitle" to title, "storyBody" to body, "categoryId" to categoryId))
        return server.stories.single { it.storyBody == body }
    }

    private fun comment(user: Backend.User, story: Backend.Story, body: String) =
        assertEquals("SUCCESS", backendPost("stories/saveComment", "userId" to user.userId, "storyId" to story.storyId, "commentBody" to body))

    /** ReadStoryActivity as a story row opens it (the row stores the story in TinyDB). */
    private fun read(story: Backend.Story, likes: Int = 0): ReadStoryActivity {
        // Fills the same keys a tapped story row stores; likes defaults to 0 as for a fresh story.
        tinyDB.putInt("storyId", story.storyId)
        tinyDB.putString("storyTitle", story.storyTitle)
        tinyDB.putInt("storyUserId", story.userId)
        tinyDB.putInt("likesCount", likes)
        return start(ReadStoryActivity::class.java)
    }

    /**
     * The stories list reuses the chatsListView id.
     */
    private fun list(stories: StoriesActivity) = stories.findViewById<RecyclerView>(R.id.chatsListView)

    /**
     * indexOfFirst gives -1 when the story is not in the list.
     */
    private fun row(stories: StoriesActivity, storyId: Int): View = list(stories).rowAt(stories.usersList.indexOfFirst { it.storyId == storyId })

    private fun clickPolicy(activity: Activity) {
        val root = activity.findViewById<View>(android.R.id.content)
        // Finds the first TextView whose text contains "Policy", searching depth first; the !!
        // below throws if there is none.
        fun find(view: View): View? = if (view is TextView && view.text.contains("Policy")) view
            else (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(root)!!.performClick()
    }
}
