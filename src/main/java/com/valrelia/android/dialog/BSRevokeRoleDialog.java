/*
 * Shows a dialog asking the user to confirm revoking a role, and hands the access key given at
 * construction to a listener on confirm. Views are bound only in onCreate, so setMessage has no
 * effect before the dialog is first created. The confirm and cancel buttons each notify the
 * listener and then dismiss. A dialog cancel, such as a back press, reaches onRevokeRoleCancel
 * through the cancel listener instead.
 */
package com.valrelia.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.android.utils.CalravikSDKR;

public class BSRevokeRoleDialog extends Dialog implements View.OnClickListener {

    private Button btnConfirm;
    private TextView tvMessage;
    private Button btnCancel;

    private final boolean showCancelButton;
    private final String accessKey;

    /**
     * May stay null, and every call on it is guarded, so the dialog still closes without a
     * listener.
     */
    private DeleteRoleConfirmListener confirmListener;

    public interface DeleteRoleConfirmListener {
        void onRevokeRoleConfirm(String accessKey);

        void onRevokeRoleCancel();
    }

    public BSRevokeRoleDialog(Context context, boolean showCancelButton, String accessKey) {
        super(context);

        this.showCancelButton = showCancelButton;
        this.accessKey = accessKey;
    }

    public void setConfirmListener(DeleteRoleConfirmListener deleteRoleConfirmListener) {
        this.confirmListener = deleteRoleConfirmListener;
    }

    public void setMessage(String message) {
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent window background lets only the layout's own drawing show.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(CalravikSDKR.layout.layout_delete_role_dialog);

        btnConfirm = findViewById(CalravikSDKR.id.gs_id_under_delete_revoke);
        tvMessage = findViewById(CalravikSDKR.id.gs_id_under_delete_message);
        btnCancel = findViewById(CalravikSDKR.id.gs_id_under_delete_cancel);

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        if (showCancelButton) {
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            btnCancel.setVisibility(View.GONE);
        }

        // Dismissing does not fire this listener, so the cancel button does not report the cancel
        // a second time.
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (BSRevokeRoleDialog.this.confirmListener != null) {
                    BSRevokeRoleDialog.this.confirmListener.onRevokeRoleCancel();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by comparing against the bound buttons, and views other than these
        // two are ignored.
        if (v.equals(btnConfirm)) {
            if (confirmListener != null) {
                confirmListener.onRevokeRoleConfirm(accessKey);
            }
            this.dismiss();
        } else if (v.equals(btnCancel)) {
            if (confirmListener != null) {
                confirmListener.onRevokeRoleCancel();
            }
            this.dismiss();
        }
    }
}
