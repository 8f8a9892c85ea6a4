/*
 * Runs the account-deletion screen: the user must type a fixed confirmation keyword, and then the
 * current session's access token is sent to the deletion API on the shared HTTP executor. The
 * tourist session takes precedence over the regular user session when both are logged in. On
 * success the matching session is logged out, and a JSON result with the voucher number is handed
 * back. Every exit, whether success, back button or back view, ends in finishing. finishing writes
 * the JSON into ValreLiaHelper.resultMap under the caller's pid and wakes whatever waits on that
 * pid's lock object.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.DestroyUserEntity;
import com.valrelia.android.model.TouristUserModel;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserModel;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserinfoCacheModel;
import com.valrelia.android.utils.DialogUtil;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ToastUtil;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONObject;

public class DestroyUserActivity extends Activity {

	private EditText gsAccountDeleteKey;
	private int callingpid;
	private Bundle mBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CalravikSDKR.layout.bsgamesdk_activity_delete_user);

		gsAccountDeleteKey = findViewById(CalravikSDKR.id.gs_account_delete_key);
		
		mBundle = getIntent().getExtras();
		// The launching intent must carry CallingPid; finishing uses it as the key for both
		// resultMap and lockMap.
		callingpid = mBundle.getInt("CallingPid");
	}

	/**
	 * Click handler for the back view; it reports a cancellation exactly as the system back button
	 * does.
	 */
	public void back(View view){
		onCancel();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// onCancel writes the cancellation result and signals the waiting caller, so back never
		// leaves that caller without an answer.
		onCancel();
	}
	
	public void submit(View view){
		String gs_account_delete_key = gsAccountDeleteKey.getText().toString();
		// The typed text must match the keyword resource exactly, including case and spaces; on a
		// mismatch a toast is shown and no request is made.
		if(!gs_account_delete_key.equals(getResources().getString(CalravikSDKR.string.bsgamesdk_delete_role_keyword))){
			ToastUtil.showCustomToast(DestroyUserActivity.this, getString(CalravikSDKR.string.bsgamesdk_please_input_revoke_apply));
			return;
		}

		// Both sessions and both login checks are captured once on the UI thread. The background
		// step and onPostExecute then choose the same branch from the same snapshot.
		final TouristUserParceable mTourist;
		mTourist = new TouristUserModel(this).getTouristUserinfo();//游客
		final UserParcelable mUser = new UserModel(this).getUserinfo();
		final boolean resTourist = ValreLiaLoader.utils.checkIsTouristLogined(mTourist);
		final boolean res = ValreLiaLoader.utils.checkIsLogined(this);

		DialogUtil.showProgress(this, null, CalravikSDKR.string.valrelia_loading, true, false);
		new AsyncTask<Void, String, DestroyUserEntity>() {
			@Override
			protected DestroyUserEntity doInBackground(Void... params) {
				DestroyUserEntity userEntity = null;
				// Stays empty when neither a tourist nor a regular user is logged in, and is sent
				// as is.
				String access_token = "";
				try {
					if(resTourist){
						access_token = mTourist.access_token;
					}else if(res){
						access_token = mUser.access_token;
					}
					userEntity = ValreLiaLoader.authApi.callDestroyUser(DestroyUserActivity.this, access_token);
					LogUtils.d("userEntity", userEntity.toString());
					return userEntity;
				} catch (ValreLiaExceptionCode ex) {
					LogUtils.printExceptionStackTrace(ex);
					int code = ex.mCode;
					String message = ex.getMessage();
					// Code -1 keeps the exception's own message; any other code is replaced by the
					// message getErrorMessage maps it to.
					if(ex.mCode != -1){
						message = ValreLiaExceptionCode.getErrorMessage(code);
					}
					LogUtils.d(message);

					return new DestroyUserEntity(-1, message);
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// HTTP and IO failures fall through to here and become a code -1 entity carrying
				// the check-network text, so onPostExecute shows it as a normal failure.
				String netErrorMessage = DestroyUserActivity.this.getResources().getString(CalravikSDKR.string.valrelia_please_check_net);
				return new DestroyUserEntity(-1, netErrorMessage);
			}

			@Override
			protected void onPostExecute(DestroyUserEntity userEntity) {
				DialogUtil.dismissDialog();
				if (userEntity != null) {
					// Only code 0 counts as success; any other code, including the -1 built above,
					// just shows the entity's message and keeps the screen open.
					if (userEntity.getCode() == 0) {
						if(resTourist){
							ValreLiaLoader.utils.loginoutTourist(DestroyUserActivity.this);
						}else if(res){
							// For a regular user, the cached entry for that username is removed
							// before the user is logged out.
							new UserinfoCacheModel(DestroyUserActivity.this).removeCacheWithUname(mUser.username, mUser);
							ValreLiaLoader.utils.loginoutUser(DestroyUserActivity.this);
						}

						ToastUtil.showCustomToast(DestroyUserActivity.this, getString(CalravikSDKR.string.bsgamesdk_revoke_success));
						onSuccess(userEntity.getVoucher_no());
					} else {
						ToastUtil.showCustomToast(DestroyUserActivity.this, userEntity.getMessage());
					}
				} else {
					ToastUtil.showCustomToast(DestroyUserActivity.this, getString(CalravikSDKR.string.valrelia_server_return_error));
				}
			}
		}.executeOnExecutor(ValreLiaLoader.httpExecutorService, new Void[] {});
	}
	
	private void onSuccess(String voucher_no) {
		JSONObject obj = new JSONObject();
		try {
			// result 1 marks success; voucher_no is passed through from the server entity.
			obj.put("result", 1);
			obj.put("voucher_no", voucher_no);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finishing(obj);
	}

	private void onCancel() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", -1);
			obj.put("error_msg", getResources().getString(CalravikSDKR.string.bsgamesdk__destroy_user_cancel));
			// result -1 with error code 7000 tells the caller that the deletion was cancelled.
			obj.put("error_code", 7000);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finishing(obj);
	}

	/**
	 * Stores the message for the caller's pid, then notifies on that pid's lock so a thread
	 * blocked on it can read the result. If no lock is registered, synchronized throws, the catch
	 * swallows it, and the activity still finishes.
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
		DestroyUserActivity.this.finish();
	}
}
