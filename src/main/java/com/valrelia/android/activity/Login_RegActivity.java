/*
 * onCreate first decides whether to show the form at all. "register" forwards to RegisterActivity;
 * a stored, still logged-in user goes to the welcome screen; otherwise the form is filled from the
 * extras and wired up. doLogin runs LoginTask on the shared pool. On success it stores the
 * account, its cache and the name/password pair, then reports the account JSON through finishing.
 * Every handover to another screen passes mCallingPid and finishes without a result, so the next
 * screen reports to the waiting caller. Back reports the cancel result 3001.
 */
package com.valrelia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.callbacklistener.TaskCallBackListener;
import com.valrelia.android.dialog.BSRevokeRoleDialog;
import com.valrelia.android.helper.UserDAO;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.ResetPwSwitchModel;
import com.valrelia.android.model.ResetPwSwitchPreference;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UsernameListModel;
import com.valrelia.android.task.LoginTask;
import com.valrelia.android.task.RevertTask;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.DialogUtil;
import com.valrelia.android.utils.Utils;

/**
 * Login form. Intent "register" hands over to RegisterActivity; intent "login" opens the welcome
 * screen for a stored user unless switching, else the form; intent "tourist_bind" logs in with the
 * bound account at once.
 */
public class Login_RegActivity extends BaseActivity {

    private EditText edit_username;
    private EditText edit_password;
    private TextView txt_message;
    private ValreLiaHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getIntent().getExtras();
        // getExtras must not be null here, since every path reads it.
        String intent = mBundle.getString("intent");
        mHelper = new ValreLiaHelper(this);

        // RegisterActivity reads the same extras and reports to the same caller.
        if ("register".equals(intent)) {
            startActivity(new Intent(this, RegisterActivity.class).putExtras(mBundle));
            finish();
            return;
        }

        // When isSwitchUser is set the player wants another account, so the stored one is not
        // reused.
        if ("login".equals(intent) && !mBundle.getBoolean("isSwitchUser")) {
            UserParcelable user = UserDAO.getInstance().init(this).getUser();
            // Both a stored uid and checkIsLogined are needed; if either is missing, the form is
            // shown.
            if (!TextUtils.isEmpty(user.uid) && ValreLiaLoader.utils.checkIsLogined(this)) {
                mHelper.intentWelcome4LogReg(mCallingPid);
                finish();
                return;
            }
        }

        setContentView(CalravikSDKR.layout.valrelia_activity_login_reg);
        edit_username = findViewById(CalravikSDKR.id.valrelia_login_username);
        edit_password = findViewById(CalravikSDKR.id.valrelia_login_password);
        txt_message = findViewById(CalravikSDKR.id.valrelia_login_message);
        // Prefills the fields from the extras, such as the values the reset page hands back or the
        // bound account for tourist_bind.
        edit_username.setText(mBundle.getString("username"));
        edit_password.setText(mBundle.getString("password"));

        findViewById(CalravikSDKR.id.valrelia_login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        findViewById(CalravikSDKR.id.valrelia_login_tourist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without a result; the screen the helper opens reports to mCallingPid.
                mHelper.intentTorist4LogReg(mCallingPid);
                finish();
            }
        });

        // "Forgot password" only while the reset switch is on.
        View forget = findViewById(CalravikSDKR.id.valrelia_login_forget);
        ResetPwSwitchModel resetPwSwitch = new ResetPwSwitchPreference(this).get();
        // A missing switch, or any state other than "1", hides the link.
        forget.setVisibility(resetPwSwitch != null && "1".equals(resetPwSwitch.state) ? View.VISIBLE : View.GONE);
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed username and password travel to the reset page, which hands them back
                // when it closes.
                mHelper.intentH5Reset4LogReg(mCallingPid, edit_username.getText().toString(), edit_password.getText().toString(), true);
                finish();
            }
        });

        // The agreement page is shown over this form and returns to it.
        View agreement = findViewById(CalravikSDKR.id.valrelia_login_agreement);
        // Shown only when the switch value is 1.
        agreement.setVisibility(Utils.getSwitchOfAgreement(this) == 1 ? View.VISIBLE : View.GONE);
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no finish here, so the form stays underneath and the agreement page
                // returns to it.
                mHelper.intentPoint4LogReg(mCallingPid);
            }
        });

        if ("tourist_bind".equals(intent)) {
            // Runs after the fields are filled, so it logs in with the username and password from
            // the extras.
            doLogin();
        }
    }

    private void doLogin() {
        // The username is trimmed; the password is sent exactly as typed.
        final String username = edit_username.getText().toString().trim();
        final String password = edit_password.getText().toString();
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        // LoginTask receives the password under the key "pwd", not "password".
        bundle.putString("pwd", password);

        new LoginTask(this, new TaskCallBackListener() {
            @Override
            public void onStart() {
                txt_message.setText("");
                DialogUtil.showProgress(Login_RegActivity.this, null, CalravikSDKR.string.valrelia_loading, true, false);
            }

            @Override
            public void onSuccess(Bundle bundle) {
                ValreLiaAuth auth = bundle.getParcelable("auth");
                UserDAO dao = UserDAO.getInstance().init(Login_RegActivity.this);
                // Saved before getUser, so the result below is built from the stored user.
                dao.saveUserInfo(auth, username, password);
                UserParcelable user = dao.getUser();
                // The cached account carries the password, so the login also works offline.
                dao.saveUserCacheWithUname(user, auth);
                new UsernameListModel(Login_RegActivity.this).putUNamePwd(username, password);
                // Runs before finishing, so it is done by the time the waiting caller reads the
                // result.
                ValreLiaLoader.utils.loginoutTourist(Login_RegActivity.this);
                finishing(accountResult(user.uid, user.username, user.nickname, user.access_token, user.refresh_token, user.expire_in, user.last_login_time));
            }

            @Override
            public void onFailed(Bundle bundle) {
                String message = bundle.getString("message");
                // The server text is shown for every failure; -107 also opens the dialog below.
                txt_message.setText(message);
                // -107: the account is pending deletion; confirming takes the deletion back and the
                // player logs in again.
                if (bundle.getInt("e_code") == -107) {
                    BSRevokeRoleDialog dialog = new BSRevokeRoleDialog(Login_RegActivity.this, false, bundle.getString("access_key"));
                    dialog.setConfirmListener(new BSRevokeRoleDialog.DeleteRoleConfirmListener() {
                        @Override
                        public void onRevokeRoleConfirm(String accessKey) {
                            new RevertTask().revertUser(Login_RegActivity.this, accessKey, new RevertTask.RevertCallBack() {
                                @Override
                                public void onFinish() {
                                    // Only clears the message; the player submits the form again
                                    // to log in.
                                    txt_message.setText("");
                                }
                            });
                        }

                        @Override
                        public void onRevokeRoleCancel() {
                        }
                    });
                    dialog.show();
                    dialog.setMessage(message);
                }
            }

            @Override
            public void onFinish() {
                // Closes the progress dialog opened in onStart.
                DialogUtil.dismissDialog();
            }
        }, bundle).executeOnExecutor(ValreLiaLoader.httpExecutorService);
    }

    @Override
    public void onBackPressed() {
        // Error code 3001 marks a cancelled login.
        finishing(cancelResult(3001, CalravikSDKR.string.valrelia_user_login_cancel));
    }
}
