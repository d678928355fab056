// Stand-in for Firebase Instance ID (no Firebase app or servers here): with no messaging server
// reached, no token has been issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Always null, whereas Firebase returns any issued token.
        return null;
    }
}
