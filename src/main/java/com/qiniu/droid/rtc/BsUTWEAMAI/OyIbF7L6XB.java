/*
 * Turns a room token into an app id, room name and user id, then passes a GET method and a URL
 * built from those fields to a request helper to obtain an access token and session id. Calls must
 * come in order: e must succeed before f, because f builds its URL from the fields e fills. Each
 * step returns a status object: code 0 with no message on success, 20103 for token parsing
 * failures, and 20111 for fetch failures.
 */
package com.qiniu.droid.rtc.BsUTWEAMAI;

import android.content.Context;

import com.qiniu.droid.rtc.cWbN6pumKk.e;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

class OyIbF7L6XB {
    String b;
    String c;
    String d;
    String e_2;
    Context a;
    String f;
    String g;

    OyIbF7L6XB(Context context) {
        // Only the application context is kept, so this object holds no reference to an activity.
        this.a = context.getApplicationContext();
    }

    /**
     * Resets the fields the two steps fill; a and g are left as they are.
     */
    protected void g() {
        this.b = null;
        this.c = null;
        this.d = null;
        this.e_2 = null;
        this.f = null;
    }

    com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r e(String roomToken) {
        Logging.d("TokenProcessor", "parseRoomToken()");
        if (roomToken == null) {
            return new com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r(20103, "parseRoomToken error: roomToken is null!");
        }
        // The token must split on colons into exactly three parts; only the third is decoded and
        // parsed as JSON, e.g. "x:y:z" decodes "z".
        String[] tokens = roomToken.split(":");
        if (tokens.length != 3) {
            return new com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r(20103, "parseRoomToken error: roomToken does not match the rules that have been agreed!");
        }
        String str = tokens[2];
        String decoded = e.a(str);
        if (decoded == null) {
            return new com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r(20103, "parseRoomToken error: roomToken contain illegal characters!");
        }
        try {
            JSONObject json = new JSONObject(decoded);
            // optString gives an empty string for missing keys, so a JSON object without them
            // still returns success.
            b = json.optString("appId");
            c = json.optString("roomName");
            d = json.optString("userId");
            return new com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r(0, null);
        } catch (JSONException e) {
            String reason = "parseRoomToken error: " + e.getMessage();
            return new com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r(20103, reason);
        }
    }

    com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r f(String roomToken) {
        Logging.d("TokenProcessor", "fetchSignalAccessToken()");
        String url = com.qiniu.droid.rtc.Wja3o2vx62.HISPj7KHQ7_2.a(a) + "/v3/apps/" + b + "/rooms/" + c
                + "/auth?user=" + d + "&token=" + roomToken;

        com.qiniu.droid.rtc.cWbN6pumKk.cWbN6pumKk visit = new com.qiniu.droid.rtc.cWbN6pumKk.cWbN6pumKk("GET", url, null);
        String response = visit.a(false);
        // A null response becomes error 20111 with visit.a() as the message; a body that is not
        // JSON also maps to 20111.
        if (response == null) {
            return new com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r(20111, visit.a());
        }

        try {
            JSONObject json = new JSONObject(response);
            e_2 = json.optString("accessToken");
            f = json.optString("sessionId");
            return new com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r(0, null);
        } catch (JSONException e) {
            String reason = "getAccessToken error: " + e.getMessage();
            return new com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r(20111, reason);
        }
    }
}
