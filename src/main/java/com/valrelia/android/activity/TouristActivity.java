/*
 * Runs the guest screen. On create it reads any stored guest from TouristUserModel and shows the
 * bind section only when ValreLiaLoader.utils.checkIsTouristLogined accepts it. Both buttons go
 * through request, which calls the auth API on ValreLiaLoader.httpExecutorService. The background
 * step hands either a ValreLiaAuth or an error text to onPostExecute on the UI thread. A guest
 * login logs any user out, stores the new guest and returns an account result. A bind calls
 * loginoutTourist and passes the typed username and password to the helper.
 */
package com.valrelia.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.CalravikAuthApiConifg;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.TouristUserModel;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Guest login (the server makes a guest account, kept in TouristUserModel) and binding the stored
 * guest account to a username and password, which then log in through the login form.
 */
public class TouristActivity extends BaseActivity {

    private TextView txt_message;
    private EditText edit_username;
    private EditText edit_password;
    private ValreLiaHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CalravikSDKR.layout.valrelia_activity_tourist);
        mHelper = new ValreLiaHelper(this);

        txt_message = findViewById(CalravikSDKR.id.valrelia_tourist_message);
        edit_username = findViewById(CalravikSDKR.id.valrelia_tourist_username);
        edit_password = findViewById(CalravikSDKR.id.valrelia_tourist_password);

        // Read once here. The bind listener captures this object, so a bind always sends the
        // access_token that was stored when the screen was created.
        final TouristUserParceable tourist = new TouristUserModel(this).getTouristUserinfo();
        // Binding is offered only while a guest account is stored.
        findViewById(CalravikSDKR.id.valrelia_tourist_bindLayout).setVisibility(
                ValreLiaLoader.utils.checkIsTouristLogined(tourist) ? View.VISIBLE : View.GONE);

        findViewById(CalravikSDKR.id.valrelia_tourist_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null token selects the guest-login branch of request.
                request(null);
            }
        });

        findViewById(CalravikSDKR.id.valrelia_tourist_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the stored guest token selects the bind branch. The typed username and
                // password are read inside request, at click time.
                request(tourist.access_token);
            }
        });

        findViewById(CalravikSDKR.id.valrelia_tourist_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mCallingPid, inherited from BaseActivity, on to the helper before this
                // screen closes.
                mHelper.intentLogReg4Torist(mCallingPid);
                finish();
            }
        });
    }

    /** Guest login when guestToken is null, else binds that guest account to the typed account. */
    private void request(final String guestToken) {
        // The username is trimmed but the password is not, so spaces around the password are sent
        // as typed.
        final String username = edit_username.getText().toString().trim();
        final String password = edit_password.getText().toString();
        // Clears the previous error before the new attempt, so an old message never sits beside a
        // new result.
        txt_message.setText("");
        // The result type is Object so that one task can carry either a ValreLiaAuth or an error
        // text to onPostExecute.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    if (guestToken == null) {
                        return ValreLiaLoader.authApi.callTouristLogin(TouristActivity.this);
                    }
                    return ValreLiaLoader.authApi.callTouristBind(TouristActivity.this, guestToken, username, password);
                } catch (ValreLiaExceptionCode | HttpException | IOException e) {
                    // Errors become the returned value instead of escaping the background thread.
                    // onPostExecute casts any non-ValreLiaAuth result to String, so failureMessage
                    // must give a String.
                    return failureMessage(e);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Anything that is not a ValreLiaAuth, null included, is shown as an error text.
                if (!(result instanceof ValreLiaAuth)) {
                    txt_message.setText((String) result);
                } else if (guestToken == null) {
                    onTouristLogin((ValreLiaAuth) result);
                } else {
                    // A bind ends with loginoutTourist, then sends the typed credentials on
                    // through intentLogReg4BindSuccess. finish follows so that this screen does
                    // not stay behind the next one.
                    ValreLiaLoader.utils.loginoutTourist(TouristActivity.this);
                    mHelper.intentLogReg4BindSuccess(mCallingPid, username, password);
                    finish();
                }
            }
        }.executeOnExecutor(ValreLiaLoader.httpExecutorService, new Void[]{});
    }

    /**
     * Turns the server answer into a stored guest record. loginoutUser runs first, then
     * putTouristUserinfo stores the guest, and only then is the account result sent, so the stored
     * guest matches what the caller receives.
     */
    private void onTouristLogin(ValreLiaAuth auth) {
        ValreLiaLoader.utils.loginoutUser(this);
        TouristUserParceable tourist = new TouristUserParceable();
        tourist.uid = auth.mMid;
        tourist.nickname = auth.mUName;
        tourist.avatar = auth.mAvatar;
        tourist.s_avatar = auth.mBig_Avatar;
        tourist.access_token = auth.mAccessKey;
        tourist.refresh_token = auth.mAccessKey;
        // mExpires is text, so Long.valueOf needs a plain decimal. The auth helper gives an empty
        // string when expires is absent, and that would throw NumberFormatException here on the UI
        // thread.
        tourist.expire_in = Long.valueOf(auth.mExpires);
        // The login time is in milliseconds, from CalravikAuthApiConifg.getSystemTime.
        tourist.last_login_time = CalravikAuthApiConifg.getSystemTime();
        new TouristUserModel(this).putTouristUserinfo(tourist);
        // For a guest the nickname is also the username.
        finishing(accountResult(tourist.uid, tourist.nickname, tourist.nickname, tourist.access_token, tourist.refresh_token,
                tourist.expire_in, tourist.last_login_time));
    }

    @Override
    public void onBackPressed() {
        // Error code 3001 marks a cancelled login.
        finishing(cancelResult(3001, CalravikSDKR.string.valrelia_user_login_cancel));
    }
}
