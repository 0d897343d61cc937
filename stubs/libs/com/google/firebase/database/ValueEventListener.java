// Stand-in for Firebase Realtime Database (ValueEventListener): told the whole value of a path when it changes.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
