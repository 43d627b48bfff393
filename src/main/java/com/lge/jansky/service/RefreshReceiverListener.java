package com.lge.jansky.service;

/**
 * 
 * the receiver of Refresher
 * 
 */
public interface RefreshReceiverListener {

    // get this guaranteed to be not run on UI thread
    public abstract void onExpired();

}
