/*
 * Stand-in for Firebase Realtime Database's DatabaseError (the real package is not served here).
 * The in-memory stand-in has no server to refuse a read, so none is ever raised.
 */
package com.google.firebase.database;

public class DatabaseError {
}
