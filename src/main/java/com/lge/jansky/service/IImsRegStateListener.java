/*
 * Callback that receives each IMS registration state broadcast.
 */
package com.lge.jansky.service;

public interface IImsRegStateListener {
    void onImsRegStateChanged(int state);
}
