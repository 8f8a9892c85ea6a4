/*
 * Shows a welcome-back screen for the user stored in UserDAO and at once starts an AuthLoginTask
 * with that user's uid, token and platform. On success the fresh ValreLiaAuth is saved along with
 * the stored username and password, the user is read back from UserDAO, and it is returned as the
 * account result. On failure, or when the player taps switch, intentLogReg4Welcome opens the next
 * screen and this one finishes. The isFinishing checks let whichever comes first win: the switch
 * tap or the task's answer.
 */
package com.valrelia.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.callbacklistener.TaskCallBackListener;
import com.valrelia.android.helper.UserDAO;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.task.AuthLoginTask;
import com.valrelia.android.utils.CalravikSDKR;

/**
 * Welcome back for the stored user: logs in with the stored token and reports the login; a failed
 * token login or "switch account" opens the login form.
 */
public class WelcomeActivity extends BaseActivity {

    private ValreLiaHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CalravikSDKR.layout.valrelia_activity_welcome);
        mHelper = new ValreLiaHelper(this);

        // init must run before getUser. user.username and user.uid are then read without a null
        // check, so this screen needs a stored user.
        final UserDAO dao = UserDAO.getInstance().init(this);
        final UserParcelable user = dao.getUser();
        ((TextView) findViewById(CalravikSDKR.id.valrelia_welcome_name)).setText(getString(CalravikSDKR.string.valrelia_welcome_back, user.username));
        findViewById(CalravikSDKR.id.valrelia_welcome_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHelper.intentLogReg4Welcome(mCallingPid, true);
                finish();
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("channel_user_id", user.uid);
        bundle.putString("access_key", user.access_token);
        bundle.putInt("channel_type", user.platform);
        // The bundle carries the stored uid, token and platform. refresh_token is always empty
        // here.
        bundle.putString("refresh_token", "");
        new AuthLoginTask(this, new TaskCallBackListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // The player may have switched account meanwhile.
                if (isFinishing()) {
                    return;
                }
                ValreLiaAuth auth = bundle.getParcelable("auth");
                // The answer carries no username or password, so the ones from before the call are
                // saved with it. Reading back through getUser gives the result in its stored form.
                dao.saveUserInfo(auth, user.username, user.password);
                UserParcelable u = dao.getUser();
                finishing(accountResult(u.uid, u.username, u.nickname, u.access_token, u.refresh_token, u.expire_in, u.last_login_time));
            }

            @Override
            public void onFailed(Bundle bundle) {
                if (isFinishing()) {
                    return;
                }
                // A failed token login falls back to the same screen as the switch button.
                mHelper.intentLogReg4Welcome(mCallingPid, true);
                finish();
            }

            @Override
            public void onFinish() {
            }
        }, bundle).executeOnExecutor(ValreLiaLoader.httpExecutorService);
    }

    @Override
    public void onBackPressed() {
        // Error code 3001 marks a cancelled login.
        finishing(cancelResult(3001, CalravikSDKR.string.valrelia_user_login_cancel));
    }
}
