/*
 * Shows short on-screen toast messages, keeping at most one toast alive; Log shows its message
 * only when the debug flag in the app config is set. init must supply a Context before any message
 * is shown, and dispose drops that Context.
 */
package com.sh.utils;

import android.content.Context;
import android.widget.Toast;

import com.sh.data.APPConfig;
import com.sh.data.APPDefine;

public class MessageDialog {

    public static MessageDialog ins = new MessageDialog();
    public Context context;
    public Toast toast;

    public void init(Context c) {
        context = c;
    }


    public void ShowAlert(String Message){

        // Cancelling first means a new message replaces the current toast at once instead of
        // queuing behind it.
        cancel();

        toast = Toast.makeText(context, Message, Toast.LENGTH_LONG);

        toast.show();

    }

    public void Log(String msg) {
        if(APPConfig.ins.getBoolean(APPDefine.APP_debug)) {
            ShowAlert(msg);
        }
    }

    private void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public void dispose() {
        this.context = null;
        this.cancel();

    }

}
