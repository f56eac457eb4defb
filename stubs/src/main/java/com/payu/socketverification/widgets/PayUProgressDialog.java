/*
 * Stand-in for PayU's network task library: a plain dialog that shows the given view, or a
 * default progress view once setPayUDialogSettings is applied.
 */
package com.payu.socketverification.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

public class PayUProgressDialog extends Dialog {

    public PayUProgressDialog(Context context, View view) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (view != null) {
            setContentView(view);
        }
    }

    public void setPayUDialogSettings(Context context) {
        setContentView(new ProgressBar(context));
    }
}
