package com.quabevan.billing.google;

import org.json.JSONObject;

// The outcome of a billing operation, sent to Unity with the failure messages
public class GIABResult {
    int mResponse;
    String mMessage;

    public GIABResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String toJson() {
        return "{\"response\":" + mResponse + ",\"message\":" + JSONObject.quote(mMessage) + "}";
    }
}
