package com.lge.jansky.wsgifservice.client;

public class WsgIfServiceClientListener {

    public interface AddHuntGroupListener {
        /**
         * result: 0 done, 1 failed before or without a response, 2 network timeout, 3 status 504,
         * 4 any other status; statusCode is the HTTP status, or -1 when there was no response.
         */
        void onFinish(int result, int statusCode, String phoneNumber);
    }
}
