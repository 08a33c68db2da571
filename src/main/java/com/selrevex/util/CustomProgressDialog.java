/*
 * Shows a dialog that the back key cannot cancel, with a custom progress layout, an optional
 * message and an optional cancel button. show(message, ...) stores its arguments, shows the dialog
 * and only then installs the layout and wires the button.
 */
package com.selrevex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrevex.ui.R;

public class CustomProgressDialog extends AlertDialog {

    int mMessage;
    boolean mHideCancelButton;
    Runnable mRunOnCancel;
    Class<?> mActivityToStart;

    public CustomProgressDialog(Activity context) {
        super(context);
    }

    public void show(int message, boolean hideCancelButton, Runnable runOnCancel,
                     Class<?> activityToStart)
    {
        mMessage = message;
        mHideCancelButton = hideCancelButton;
        mRunOnCancel = runOnCancel;
        mActivityToStart = activityToStart;
        show();
        // The content is set after show(), once AlertDialog has built its own view, so the custom
        // layout replaces it.
        setDialogContent();
    }

    public void show()
    {
        super.show();
    }

    private void setDialogContent() {
        setContentView(R.layout.progress_dialog);
        setCancelable(false);
        TextView textView = (TextView) findViewById(R.id.button1);
        // A message id of 0 leaves the layout's text as it is.
        if (mMessage > 0) {
            textView.setText(mMessage);
        }
        Button button = (Button) findViewById(R.id.dialogButtonCancel);
        if (mHideCancelButton) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRunOnCancel != null) {
                        mRunOnCancel.run();
                    } else {
                        mActivityToStart = null;
                    }
                    dismiss();
                }
            });
        }
    }
}
