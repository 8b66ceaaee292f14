// Stand-in for the channel SDK (com.jiuwan.sdk), a sign-in service that can't be had here.
package com.jiuwan.sdk.callback;

public interface ExitListener {
    void onConfirm();

    void onCancel();
}
