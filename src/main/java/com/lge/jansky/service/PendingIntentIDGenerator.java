/*
 * Eager singleton returning increasing int ids, starting at 1; each call adds one, and the counter
 * restarts with each process.
 */
package com.lge.jansky.service;

public class PendingIntentIDGenerator {    
    
    private static PendingIntentIDGenerator mPendingIntentIDGenerator = new PendingIntentIDGenerator();
    private int mID = 0;
    
    public static PendingIntentIDGenerator getInstance() {
        return mPendingIntentIDGenerator;
    }
    
    public int generate() {
        return ++mID;
    }
    
}
