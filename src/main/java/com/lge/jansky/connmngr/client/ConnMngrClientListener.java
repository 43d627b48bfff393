package com.lge.jansky.connmngr.client;

/**
 * Listeners of ConnMngrClient. Progress listeners get the (progress, error) pair of the service:
 * progress 1 with error 0 when the request finished, otherwise the step and error code where it
 * stopped.
 */
public class ConnMngrClientListener {

    public interface OnConnectionChangedListener {
        void onConnectionChanged(boolean connected, String message);
    }

    public interface ActivateLineProgressListener {
        void onProgress(int progress, int error);

        void onUpdateE911Address(String serverUrl, String serverData);
    }

    public interface LogoutProgressListener {
        void onProgress(int progress, int error);
    }

    public interface DeactivateLineProgressListener {
        void onProgress(int progress, int error);
    }
}
