// Stand-in for the channel SDK (com.jiuwan.sdk), a sign-in service that can't be had here.
package com.jiuwan.sdk.callback;

/** statusCode 3 means a verified adult. */
public interface RealNameCallBack {
    void onResult(int statusCode, String messageState);
}
