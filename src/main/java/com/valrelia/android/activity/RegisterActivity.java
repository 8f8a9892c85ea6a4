/*
 * Runs phone-number registration across three panes in one layout: the get-captcha pane (area and
 * phone), the submit pane (nickname, SMS code, password) and an image-captcha pane. currLayout
 * records the current pane and, for the captcha pane, which pane opened it. Requesting an SMS code
 * may fail with code -105. In that case the handler shows the image captcha, and the typed answer
 * is sent with the next SMS request. After a successful send, the handler moves to the submit
 * pane. doRegister calls the register API, saves the account, logs out any tourist session and
 * reports the account JSON through finishing. Back and close report cancellation code 6001. Every
 * exit stores the result in ValreLiaHelper.resultMap under the caller's pid and wakes that pid's
 * lock.
 */
package com.valrelia.android.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.UserDAO;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.CoreModel;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.AreaDefault;
import com.valrelia.android.utils.CheckUtils;
import com.valrelia.android.utils.DialogUtil;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.CalravikTransformationMethod;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ShowPopupWindowUtils;
import com.valrelia.android.utils.ToastUtil;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private View registerLayout;
    private View titleLayout;

    private View areaLayout;
    private View activity_registerLayout;
    private View captchaLayout;
    private View authenticationLayout;
    private View register_get_captchaLayout;
    private View register_submitLayout;

    private TextView title;
    private ImageButton login_back;
    private ImageButton login_close;
    private ImageButton register_usernameDel;
    private ImageButton register_captchaDel;

    private EditText editCaptcha;
    private ImageView imgCaptcha;
    private Button btnCaptcha;

    /**
     * Holds one of the ENTRANCE constants: 3 for the get-captcha pane, 2 for the submit pane, and
     * 101 or 102 for the image captcha opened from the submit or get-captcha pane. The pane
     * switches read it to decide which layouts to toggle.
     */
    private int currLayout;

    private final int ENTRANCE_FROM_REG = 1;
    private final int ENTRANCE_FROM_REG_SUBMIT = 2;
    private final int ENTRANCE_FROM_REG_GET_CAPTCHA = 3;
    private final int ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT = 101;
    private final int ENTRANCE_FROM_CAPTCHA_FROM_REG_GET_CAPTCHA = 102;
    private int entrance;

    private EditText edit_username_reg;
    private EditText edit_nicename_reg;
    private EditText edit_captcha_reg;
    private EditText edit_password_reg;

    private Button reg_btn_next;

    private TextView reg_other_reg;
    private TextView txt_tel_reg;
    private Button register_obtain;
    private Button submit_reg;

    private int callingpid;
    private Bundle mBundle;

    private RelativeLayout valrelia_id_reg_area_rl;
    private TextView valrelia_id_reg_area_name;

    private View unameRegisterLayout;

    private Context mContext = this;
    private ShowPopupWindowUtils mShowPopupWindowUtils;

    /**
     * Message codes for mHandler. The background task in doGetPhoneCaptcha posts them so that view
     * changes run on the handler's thread; SHOW_REG_GET_CAPTCHA is accepted but does nothing.
     */
    private final int SHOW_CAPTCHA = 1001;
    private final int SHOW_REG_SUBMIT = 1002;
    private final int SHOW_REG_GET_CAPTCHA = 1003;

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity,
     * which is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message pMSG) {
            switch (pMSG.what) {
                case SHOW_CAPTCHA:
                    showCaptcha();
                    break;
                case SHOW_REG_SUBMIT:
                    showRegister_submit();
                    break;

                case SHOW_REG_GET_CAPTCHA:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a ValreLia instance the screen closes at once and writes nothing to resultMap.
        if (ValreLia.getInstance() == null) {
            finish();
            return;
        }

        setContentView(CalravikSDKR.layout.valrelia_activity_register);
        registerLayout = findViewById(CalravikSDKR.id.valrelia_registerLayout);
        titleLayout = findViewById(CalravikSDKR.id.valrelia_titleLayout);
        areaLayout = findViewById(CalravikSDKR.id.valrelia_areaLayout);
        activity_registerLayout = findViewById(CalravikSDKR.id.valrelia_activity_registerLayout);
        captchaLayout = findViewById(CalravikSDKR.id.valrelia_captchaLayout);
        authenticationLayout = findViewById(CalravikSDKR.id.valrelia_authenticationLayout);
        register_get_captchaLayout = findViewById(CalravikSDKR.id.valrelia_register_get_captchaLayout);
        register_submitLayout = findViewById(CalravikSDKR.id.valrelia_register_submitLayout);

        title = findViewById(CalravikSDKR.id.valrelia_title_content);
        mBundle = getIntent().getExtras();
        // The pid identifying the caller; finishing uses it as the key for resultMap and lockMap.
        callingpid = mBundle.getInt("CallingPid");



        String intent = mBundle.getString("intent");


        // The intent extra must be present; only the value register wires up the screen, and any
        // other value leaves the layout shown with no listeners attached.
        if(intent.equals("register")){
            // The app and merchant settings from the extras are copied into CoreModel's static
            // fields, where they stay for the rest of the process.
            CoreModel.appId = mBundle.getString("appId");
            CoreModel.channel = mBundle.getString("channel");
            CoreModel.serverId = mBundle.getString("serverId");
            CoreModel.merchantId = mBundle.getString("merchantId");
            CoreModel.key = mBundle.getString("key");
            CoreModel.appKey = mBundle.getString("appKey");

            // Drops any result left under this pid by an earlier run, so the caller reads only
            // this run's outcome.
            ValreLiaHelper.resultMap.remove(Integer.valueOf(callingpid));

            // Starts on the get-captcha pane with the submit pane hidden, matching currLayout 3.
            titleLayout.setVisibility(View.VISIBLE);
            registerLayout.setVisibility(View.VISIBLE);
            areaLayout.setVisibility(View.VISIBLE);
            register_get_captchaLayout.setVisibility(View.VISIBLE);
            register_submitLayout.setVisibility(View.GONE);
            currLayout = ENTRANCE_FROM_REG_GET_CAPTCHA;

            title.setText(CalravikSDKR.string.valrelia_tel_register);

            // The back arrow leaves the image-captcha step; close cancels the registration.
            login_back = findViewById(CalravikSDKR.id.valrelia_login_back);
            login_close = findViewById(CalravikSDKR.id.valrelia_login_close);
            login_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRegister_get_captcha();
                }
            });
            login_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            valrelia_id_reg_area_rl = findViewById(CalravikSDKR.id.valrelia_id_reg_area_rl);
            valrelia_id_reg_area_name = findViewById(CalravikSDKR.id.valrelia_id_reg_area_name);
            // Shows the country at AreaDefault.index; doGetPhoneCaptcha and doRegister read the
            // same index when they build country_id.
            valrelia_id_reg_area_name.setText(AreaDefault.mCountries.get(AreaDefault.index).getCname());
            mShowPopupWindowUtils = new ShowPopupWindowUtils(mContext, valrelia_id_reg_area_name, titleLayout, activity_registerLayout, titleLayout);
            valrelia_id_reg_area_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShowPopupWindowUtils.showAreaPopupWindowOptimized();
                }
            });


            edit_username_reg = findViewById(CalravikSDKR.id.valrelia_edit_username_reg);
            reg_btn_next = findViewById(CalravikSDKR.id.valrelia_id_reg_btn_next);

            reg_other_reg = findViewById(CalravikSDKR.id.valrelia_id_other_reg);

            register_usernameDel = findViewById(CalravikSDKR.id.valrelia_register_usernameDel);


            edit_nicename_reg = findViewById(CalravikSDKR.id.valrelia_edit_nicename_reg);

            edit_captcha_reg = findViewById(CalravikSDKR.id.valrelia_edit_captcha);

            edit_password_reg = findViewById(CalravikSDKR.id.valrelia_edit_password_reg);


            register_obtain = findViewById(CalravikSDKR.id.valrelia_id_register_obtain);
            txt_tel_reg = findViewById(CalravikSDKR.id.valrelia_id_txt_tel_reg);

            register_captchaDel = findViewById(CalravikSDKR.id.valrelia_register_captchaDel);


            submit_reg = findViewById(CalravikSDKR.id.valrelia_Submit_reg);

            // Each clear button appears and disappears as its field's text, focus and touches
            // change, and clicking it empties that field.
            edit_captcha_reg.addTextChangedListener(new CheckUtils.Edit_TextWatcher(register_captchaDel));
            edit_captcha_reg.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(register_captchaDel));
            edit_captcha_reg.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_captcha_reg, register_captchaDel));

            edit_username_reg.addTextChangedListener(new CheckUtils.Edit_TextWatcher(register_usernameDel));
            edit_username_reg.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_username_reg, register_usernameDel));
            edit_username_reg.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(register_usernameDel));

            // When the password field loses focus, both clear buttons for phone and SMS code are
            // hidden.
            edit_password_reg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == false) {
                        register_usernameDel.setVisibility(View.GONE);
                        register_captchaDel.setVisibility(View.GONE);
                    }

                }
            });

            register_usernameDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    edit_username_reg.setText("");
                }
            });

            register_captchaDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit_captcha_reg.setText("");
                }
            });

            // Both buttons check the phone field with checkFormTel and then request an SMS code
            // with an empty image captcha and an empty reset_pwd.
            register_obtain.setOnClickListener(new BtnObtion_OnClickListener(edit_username_reg, "", ""));
            reg_btn_next.setOnClickListener(new BtnObtion_OnClickListener(edit_username_reg, "", ""));

            // A single transformation instance is shared by the phone, SMS-code and password
            // fields.
            CalravikTransformationMethod transmeHide = new CalravikTransformationMethod();
            edit_username_reg.setTransformationMethod(transmeHide);
            edit_captcha_reg.setTransformationMethod(transmeHide);
            edit_password_reg.setTransformationMethod(transmeHide);

            submit_reg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A passing form brings up the progress dialog and registers with the server.
                    if (CheckUtils.checkFormTelReg(mContext, edit_nicename_reg, edit_captcha_reg, edit_password_reg, true)) {
                        DialogUtil.showProgress(mContext, null, CalravikSDKR.string.valrelia_loading, true, false);
                        doRegister();
                    }
                }
            });


        }
    }

    /**
     * Click handler of the back arrow: closes the image captcha and returns to the get-captcha
     * pane. The submit pane is hidden only when the captcha was opened from it (101); from 102 it
     * is already hidden. In either case currLayout becomes 3.
     */
    private void showRegister_get_captcha() {

        hideCaptcha();
        registerLayout.setVisibility(View.VISIBLE);
        register_get_captchaLayout.setVisibility(View.VISIBLE);

        if (this.currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT) {
            register_get_captchaLayout.setVisibility(View.VISIBLE);
            register_submitLayout.setVisibility(View.GONE);
        }
        this.currLayout = ENTRANCE_FROM_REG_GET_CAPTCHA;
    }


    /**
     * Called through the handler after an SMS code is sent. From 102 or 3 the get-captcha pane is
     * swapped for the submit pane; from 101 the panes keep the state they had before the captcha.
     * currLayout then becomes 2.
     */
    private void showRegister_submit() {

        hideCaptcha();
        registerLayout.setVisibility(View.VISIBLE);

        if (this.currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_GET_CAPTCHA) {
            register_get_captchaLayout.setVisibility(View.GONE);
            register_submitLayout.setVisibility(View.VISIBLE);
        }
        if (this.currLayout == ENTRANCE_FROM_REG_GET_CAPTCHA) {
            register_get_captchaLayout.setVisibility(View.GONE);
            register_submitLayout.setVisibility(View.VISIBLE);
        }
        this.currLayout = ENTRANCE_FROM_REG_SUBMIT;
    }

    /** Leaves the image-captcha step: the register title, the area and the close button come back. */
    private void hideCaptcha() {
        captchaLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.VISIBLE);
        title.setText(CalravikSDKR.string.valrelia_tel_register);
        login_back.setVisibility(View.GONE);
        login_close.setVisibility(View.VISIBLE);
    }


    /**
     * The captcha views are looked up on the first call only, and the image is reloaded on every
     * call. The slide animation, title change and listener binding happen only when coming from
     * pane 2 or 3. A repeat call while the captcha is already shown (101 or 102) just reloads the
     * image and keeps the existing listener.
     */
    private void showCaptcha() {

        captchaLayout.setVisibility(View.VISIBLE);


        if (this.editCaptcha == null) {
            editCaptcha = findViewById(CalravikSDKR.id.valrelia_captcha_edit);
            imgCaptcha = findViewById(CalravikSDKR.id.valrelia_captcha_img);
            btnCaptcha = findViewById(CalravikSDKR.id.valrelia_captcha_login);
        }

        doGetCaptcha(imgCaptcha);

        if (this.currLayout == ENTRANCE_FROM_REG_SUBMIT) {
            // 注册页向左移出，验证码页从右移入
            anim_to_left = AnimationUtils.loadAnimation(this, CalravikSDKR.anim.valrelia_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, CalravikSDKR.anim.valrelia_from_right);
            registerLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);

            anim_to_left.start();
            anim_from_right.start();

            title.setText(getString(CalravikSDKR.string.valrelia_verification));

            registerLayout.setVisibility(View.GONE);
            areaLayout.setVisibility(View.GONE);

            login_close.setVisibility(View.GONE);
            login_back.setVisibility(View.VISIBLE);

            // Remembering 101 lets a later SMS success or back press know the captcha came from
            // the submit pane.
            this.currLayout = ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT;

            btnCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String captcha = editCaptcha.getText().toString();
                    if (TextUtils.isEmpty(captcha)) {
                        ToastUtil.showCustomToast(mContext, CalravikSDKR.string.valrelia_please_input_verification_code);
                    } else {
                        // The answer is sent upper-cased, so typing ab3k sends AB3K.
                        String upperCaptcha = captcha.toUpperCase();
                        LogUtils.d("captcha", upperCaptcha);
                        DialogUtil.showProgress(mContext, null, CalravikSDKR.string.valrelia_loading, true, false);

                        // The SMS request always uses the phone number from the get-captcha pane,
                        // with the image-captcha answer attached.
                        doGetPhoneCaptcha(edit_username_reg, upperCaptcha, "");
                    }
                }
            });

        } else if (this.currLayout == ENTRANCE_FROM_REG_GET_CAPTCHA) {
            // 注册页向左移出，验证码页从右移入
            anim_to_left = AnimationUtils.loadAnimation(this, CalravikSDKR.anim.valrelia_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, CalravikSDKR.anim.valrelia_from_right);
            registerLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);

            anim_to_left.start();
            anim_from_right.start();

            title.setText(getString(CalravikSDKR.string.valrelia_verification));

            registerLayout.setVisibility(View.GONE);
            areaLayout.setVisibility(View.GONE);

            login_close.setVisibility(View.GONE);
            login_back.setVisibility(View.VISIBLE);

            // Remembering 102 lets a later SMS success switch from the get-captcha pane to the
            // submit pane.
            this.currLayout = ENTRANCE_FROM_CAPTCHA_FROM_REG_GET_CAPTCHA;

            btnCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String captcha = editCaptcha.getText().toString();
                    if (TextUtils.isEmpty(captcha)) {
                        ToastUtil.showCustomToast(mContext, CalravikSDKR.string.valrelia_please_input_verification_code);
                    } else {
                        String upperCaptcha = captcha.toUpperCase();
                        LogUtils.d("captcha", upperCaptcha);
                        DialogUtil.showProgress(mContext, null, CalravikSDKR.string.valrelia_loading, true, false);

                        doGetPhoneCaptcha(edit_username_reg, upperCaptcha, "");
                    }
                }
            });

        }


    }

    /**
     * Sends the SMS-code request on AsyncTask's default executor, unlike doRegister, which uses
     * the shared HTTP executor. The phone number and country are read on the UI thread before the
     * task starts.
     */
    protected void doGetPhoneCaptcha(final TextView edit, final String captcha, final String reset_pwd) {

        final String tel = edit.getText().toString().trim();
        final String country_id = "" + AreaDefault.mCountries.get(AreaDefault.index).getId();

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                try {
                    ValreLiaLoader.authApi.callPhoneCaptcha(mContext, tel, country_id, captcha, reset_pwd);

                    // publishProgress routes the sent notice to onProgressUpdate, which shows it
                    // as a toast on the UI thread.
                    publishProgress(getResources().getString(CalravikSDKR.string.valrelia_already_send_verification_code));

                    // After a successful send from either captcha state or the get-captcha step the
                    // submit step is requested through the handler; from the submit step the screen
                    // stays where it is.
                    if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT) {
                        DialogUtil.dismissDialog();
                        Message pMSG_Captcha = new Message();
                        pMSG_Captcha.what = SHOW_REG_SUBMIT;
                        mHandler.sendMessage(pMSG_Captcha);
                    }

                    if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_GET_CAPTCHA || currLayout == ENTRANCE_FROM_REG_GET_CAPTCHA) {
                        DialogUtil.dismissDialog();
                        Message pMSG_Captcha = new Message();
                        pMSG_Captcha.what = SHOW_REG_SUBMIT;
                        mHandler.sendMessage(pMSG_Captcha);
                    }

                } catch (ValreLiaExceptionCode ex) {
                    DialogUtil.dismissDialog();
                    // 返回 -105 时先显示图形验证码
                    if (ex.mCode == -105) {
                        Message pMSG_Captcha = new Message();
                        pMSG_Captcha.what = SHOW_CAPTCHA;
                        mHandler.sendMessage(pMSG_Captcha);
                    } else {
                        // For any failure other than -105, code -1 keeps the exception text, other
                        // codes are mapped through getErrorMessage, and the result is prefixed
                        // with the get-captcha-failed text. For example, code -1 with text timeout
                        // shows the failed text followed by timeout.
                        int code = ex.mCode;
                        String message = ex.getMessage();

                        if (ex.mCode != -1) {
                            message = ValreLiaExceptionCode.getErrorMessage(code);
                        }

                        publishProgress(getResources().getString(CalravikSDKR.string.valrelia_get_captcha_failed) + message);

                    }
                }

                // The return value goes unused, because only progress updates are handled after
                // the task.
                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                // Guards against a null progress array before indexing it.
                if (progress == null) {
                    return;
                }
                ToastUtil.showCustomToastLong(mContext, progress[0]);
            }
        }.execute();
    }

    /** Registers the phone number; on success the new account is stored as logged in and reported. */
    private void doRegister() {
        // The form values are read on the UI thread before the task starts. Phone, nickname and
        // SMS code are trimmed; the password is sent exactly as typed.
        final String tel = edit_username_reg.getText().toString().trim();
        final String country_id = "" + AreaDefault.mCountries.get(AreaDefault.index).getId();
        final String nickname = edit_nicename_reg.getText().toString().trim();
        final String smsCode = edit_captcha_reg.getText().toString().trim();
        final String password = edit_password_reg.getText().toString();

        new AsyncTask<String, String, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                try {
                    // Success returns a ValreLiaAuth; each listed exception is turned into a
                    // message by failureMessage. onPostExecute tells the two apart by type.
                    return ValreLiaLoader.authApi.callRegister(mContext, tel, country_id, nickname, smsCode, password);
                } catch (ValreLiaExceptionCode | HttpException | IOException e) {
                    return failureMessage(e);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                DialogUtil.dismissDialog();
                if (result instanceof ValreLiaAuth) {
                    // Saves the new account with the phone and password, logs out any tourist
                    // session, then reads the saved user back to build the result for the caller.
                    UserDAO dao = UserDAO.getInstance().init(mContext);
                    dao.saveUserInfo((ValreLiaAuth) result, tel, password);
                    ValreLiaLoader.utils.loginoutTourist(mContext);
                    UserParcelable u = dao.getUser();
                    finishing(accountResult(u.uid, u.username, u.nickname, u.access_token, u.refresh_token, u.expire_in, u.last_login_time));
                } else {
                    // Any non-auth result is shown as the failure message, and the user stays on
                    // the form to retry.
                    ToastUtil.showCustomToastLong(mContext, (String) result);
                }
            }
        }.executeOnExecutor(ValreLiaLoader.httpExecutorService, new String[0]);
    }


    /**
     * Click listener for the SMS-code buttons; it holds the phone field and the fixed captcha and
     * reset values passed with each request.
     */
    class BtnObtion_OnClickListener implements View.OnClickListener {
        private TextView edit;
        // 重置密码为空
        private String captcha;
        private String reset_pwd;

        public BtnObtion_OnClickListener(TextView edit, String captcha, String reset_pwd) {
            this.edit = edit;
            this.captcha = captcha;
            this.reset_pwd = reset_pwd;
        }

        @Override
        public void onClick(View v) {
            if (CheckUtils.checkFormTel(mContext, edit)) {
                doGetPhoneCaptcha(edit, captcha, reset_pwd);
            }
        }
    }


    /**
     * Does not call super. finishing closes the activity after reporting result -1 with error code
     * 6001, and the close button routes here too.
     */
    @Override
    public void onBackPressed() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("result", -1);
            msg.put("error_msg", getResources().getString(CalravikSDKR.string.valrelia_user_register_cancel));
            msg.put("error_code", 6001);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        finishing(msg);
    }


    /**
     * Stores the message for the caller's pid and then notifies every thread waiting on that pid's
     * lock. If no lock is registered, synchronized throws, the catch swallows it, and the activity
     * still finishes.
     */
    protected void finishing(JSONObject msg) {
        if (msg != null) {
            ValreLiaHelper.resultMap.put(callingpid, msg.toString());
        }
        Integer lockObject = ValreLiaHelper.lockMap.get(callingpid);
        try {
            synchronized (lockObject) {
                lockObject.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RegisterActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog still showing, for example when the activity closes while
        // a request is in flight.
        DialogUtil.dismissDialog();
        super.onDestroy();
    }


}
