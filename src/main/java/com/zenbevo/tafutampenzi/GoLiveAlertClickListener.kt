/*
 * Handles confirmation of the go-live dialog: it checks the typed title, marks the user as owner
 * of a meeting keyed by their userId, and writes a live meeting record to the database.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface
import android.widget.EditText

internal class GoLiveAlertClickListener(private val mainActivity: MainActivity, private val input: EditText) :
    DialogInterface.OnClickListener {
    val activity: MainActivity get() = mainActivity
    override fun onClick(dialog: DialogInterface, which: Int) {
        var message = input.text.toString()
        if (message.isEmpty()) {
            // An empty title is stored as the placeholder NA rather than as an empty string.
            message = "NA"
        }
        // The live title may contain at most 10 space-separated words
        if (message.replace("\n", " ")
                .split(" ").size > 10
        ) {
            // Splitting on single spaces also counts empty tokens, so "a  b" with two spaces
            // counts as 3 words.
            mainActivity.toastMsg("Maximum number of words allowed is 10")
        } else {
            dialog.cancel()
            mainActivity.toastMsg("Starting, please wait...")
            mainActivity.tinyDB.putString("currentMeetingId", mainActivity.tinyDB.getInt("userId").toString())
            mainActivity.tinyDB.putBoolean("isOwner", true)
            // The saved meeting id and the database path come from the same userId, so userId 42
            // gives id "42" and path LiveMeetings/user42.
            mainActivity.currentMeetingReference =
                mainActivity.database.child("LiveMeetings").child("user" + mainActivity.tinyDB.getInt("userId"))
            val liveMeeting = FBMeeting(
                0,
                "Live",
                mainActivity.tinyDB.getInt("userId"),
                0,
                message,
                mainActivity.tinyDB.getInt("subscribers"),
                ""
            )
            // The write result is handled by GoLiveTokenListener, which gets this listener for
            // access to the activity.
            mainActivity.currentMeetingReference.setValue(liveMeeting)
                .addOnCompleteListener(GoLiveTokenListener(this))
        }
    }
}
