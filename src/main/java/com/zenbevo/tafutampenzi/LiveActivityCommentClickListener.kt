/*
 * Shows a dialog for writing a live-stream comment and, on submit, pushes it as a ChatObject under
 * the activity's toReference. The write-message button is hidden while the dialog is open and made
 * visible again on submit, on cancel, or when the dialog is cancelled by other means. The text is
 * checked for emptiness and a 20-word limit before any database write. The sender fields come from
 * the activity's tinyDB.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

class LiveActivityCommentClickListener(private val activity: LiveActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val btnShowWriteMessage = activity.findViewById<TextView>(R.id.btnShowWriteMessage)
        btnShowWriteMessage.visibility=View.GONE

        val layout = TextInputLayout(activity)
        layout.setPadding(activity.resources.getDimensionPixelOffset(R.dimen.dp_19), 0, activity.resources.getDimensionPixelOffset(R.dimen.dp_19), 0)
        val editText = EditText(activity)

        layout.hint = "Write here"
        layout.addView(editText)

        val alertDialog = AlertDialog.Builder(activity)
                .setView(layout)
                .setMessage("Your Comment")
                .setPositiveButton("Submit") { dialog, _ ->
                    val btnShowWriteMessage1 = activity.findViewById<TextView>(R.id.btnShowWriteMessage)
                    btnShowWriteMessage1.visibility=View.VISIBLE
                    val message = editText.text.toString()
                    if (message.isNotEmpty()) {
                        // Newlines become spaces before splitting, so "a b\nc" counts as three
                        // words. A run of spaces yields empty entries that also count: "a  b"
                        // splits into three.
                        val words = message.replace("\n"," ").split(" ")
                        if (words.size <= 20) {
                            val profileImage = activity.tinyDB.getString("profileImage")
                            val accountType = activity.tinyDB.getString("accountType")
                            val sex = activity.tinyDB.getString("sex")

                            // premiumActive ends as "Yes" only when premiumExpired is exactly
                            // "No". Any other stored value yields "No", so the initial "Yes" is
                            // always overwritten.
                            var premiumActive="Yes"
                            if (activity.tinyDB.getString("premiumExpired") == "No") {
                                premiumActive="Yes"
                            }else {
                                premiumActive="No"
                            }

                            val currentChatObject = ChatObject(activity.tinyDB.getInt("userId"), activity.tinyDB.getString("name"),message,profileImage,premiumActive,sex)
                            // push() creates a new child key under toReference for each comment.
                            // The callback toasts on failure and calls showFbAd only after a
                            // successful write.
                            activity.toReference.push().setValue(currentChatObject, object : DatabaseReference.CompletionListener {
                                override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                                    if (error!=null){
                                        activity.toastMessage("Failed to send, try again")
                                    }else{
                                        activity.showFbAd()
                                    }
                                }

                            })
                        } else {
                            activity.toastMessage("Maximum number of words is 20")
                        }
                    }else {
                        activity.toastMessage("Enter comment")
                    }
                    // cancel() also fires the cancel listener below, so the button is set visible
                    // a second time, which has no further effect.
                    dialog.cancel()
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    val btnShowWriteMessage1 = activity.findViewById<TextView>(R.id.btnShowWriteMessage)
                    btnShowWriteMessage1.visibility=View.VISIBLE
                    dialog.cancel()
                }
                .setOnCancelListener {
                    activity.findViewById<TextView>(R.id.btnShowWriteMessage).visibility=View.VISIBLE
                }
                .create()

        alertDialog.show()
    }
}
