// Stand-in for Firebase Realtime Database (DatabaseError): the in-process database never fails, so none is made.
package com.google.firebase.database;

public class DatabaseError {
}
