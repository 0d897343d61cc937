/*
 * Handles a like tap by reading the meeting's likesCount once, incrementing it on the server with
 * ServerValue.increment, and showing the read value plus one in tvLikesCount. The displayed number
 * is computed locally from the snapshot, while the stored count is changed atomically on the
 * server.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

class LiveActivityLikeClickListener(private val activity: LiveActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.currentMeetingReference.child("likesCount").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                System.out.println("STATUS:-" + dataSnapshot.toString())
                try {
                    val key = dataSnapshot.key
                    val value = dataSnapshot.value
                    // The snapshot comes from child("likesCount"), so the key matches. A stored 4
                    // displays 5. A missing or non-numeric value makes parseInt throw ("null" for
                    // a missing one), and the catch then skips both the write and the label
                    // update.
                    if (key == "likesCount") {
                        activity.theLikesCount = Integer.parseInt(value.toString())
                        activity.theLikesCount = activity.theLikesCount + 1

                        activity.currentMeetingReference.child("likesCount").setValue(ServerValue.increment(1))

                        val tvLikesCount = activity.findViewById<TextView>(R.id.tvLikesCount)
                        tvLikesCount.text = activity.theLikesCount.toString()
                    }
                } catch (e: Exception) {
                    System.out.println("ERROR_HERE: " + e.message)
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        val btnFav = activity.findViewById<ImageView>(R.id.btnFav)
        btnFav.bringToFront()
    }
}
