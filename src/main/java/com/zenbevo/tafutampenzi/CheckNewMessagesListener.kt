/*
 * Implements a Firebase Realtime Database value listener whose cancellation and data-change
 * callbacks both do nothing, so attaching it triggers no reaction.
 */
package com.zenbevo.tafutampenzi

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class CheckNewMessagesListener: ValueEventListener {
    override fun onCancelled(dbError: DatabaseError) {
        // Do Nothing
    }
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Do Nothing
    }
}
