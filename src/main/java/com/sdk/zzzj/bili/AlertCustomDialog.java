/*
 * Builds an exit prompt in code, with no layout file: a padded vertical column holding the
 * message, then a row with cancel followed by exit. Builder collects the two listeners, and
 * create() copies them into the dialog's fields. onCreate reads those fields when the dialog is
 * first shown, so the listeners have to be set before show(). Each button's click runs its
 * listener with the dialog and its BUTTON_ constant and then dismisses, so a listener never has to
 * dismiss the dialog itself.
 */
package com.sdk.zzzj.bili;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.utils.CalravikSDKR;

/**
 * Exit confirmation dialog: its own message with an exit (positive) and a cancel (negative)
 * button. A button calls its listener, if any, and then dismisses the dialog.
 */
public class AlertCustomDialog extends Dialog {

    /**
     * Set only by Builder.create(); when it is null the button just dismisses.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public AlertCustomDialog(Context context) {
        super(context);
        // A window feature has to be requested before any content is set, which is why this is
        // done in the constructor rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // 16 dp converted to pixels; at density 2.0 this is 32 px, and the cast drops any
        // fraction, so 16 × 1.33 = 21.28 becomes 21.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(context);
        message.setText(CalravikSDKR.string.bsgamesdk_exit_message);
        root.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Cancel is added first, so it sits to the left of exit.
        buttons.addView(makeButton(context, CalravikSDKR.string.bsgamesdk_cancel, negativeListener, DialogInterface.BUTTON_NEGATIVE));
        buttons.addView(makeButton(context, CalravikSDKR.string.bsgamesdk_exit, positiveListener, DialogInterface.BUTTON_POSITIVE));
        root.addView(buttons);

        setContentView(root);
    }

    private Button makeButton(Context context, int textId, final DialogInterface.OnClickListener listener, final int which) {
        Button button = new Button(context);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs whether or not a listener was given, and it runs after the
                // listener, which therefore still sees the dialog showing.
                if (listener != null) {
                    listener.onClick(AlertCustomDialog.this, which);
                }
                dismiss();
            }
        });
        return button;
    }

    public static class Builder {
        private final Context context;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog carrying the listeners set so far.
         */
        public AlertCustomDialog create() {
            AlertCustomDialog dialog = new AlertCustomDialog(context);
            dialog.positiveListener = positiveListener;
            dialog.negativeListener = negativeListener;
            return dialog;
        }
    }
}
