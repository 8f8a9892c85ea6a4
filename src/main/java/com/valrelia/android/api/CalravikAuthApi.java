/*
 * Wraps every SDK server call in one pipeline. Each callX passes alternating key/value strings to
 * post. request builds, signs and sends the form and returns the raw body. parse checks the JSON
 * envelope and throws ValreLiaExceptionCode for a non-zero code. The helpers data and auth then
 * read the envelope's data object, where missing fields become empty strings. Network and status
 * problems surface as IOException or HttpException, which a few calls rewrap as
 * ValreLiaExceptionCode with code 1. Shared state read is CoreModel's static ids and key.
 * callGetConfig writes CalravikAuthApiConifg and CoreModel.appsflyer_dev_key.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.TextUtils;

import com.valrelia.android.model.CoreModel;
import com.valrelia.android.model.DestroyUserEntity;
import com.valrelia.android.model.RevertUserEntity;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client of the SDK server: every call is a signed form POST to {@code <base>api/<name>}.
 */
public class CalravikAuthApi {

    private static final String TAG = "CalravikAuthApi";

    /**
     * Password login. uid and accessKey may be null, and null values are left out of the form.
     */
    public ValreLiaAuth callLogin(Context context, String username, String pwd, String uid, String accessKey) throws ValreLiaExceptionCode, HttpException, IOException {
        return auth(post(context, "login", "username", username, "password", pwd, "uid", uid, "access_key", accessKey));
    }

    /** Token login: accessKey must be a live token of channelUserId. */
    public ValreLiaAuth callGetMyInfo(Context context, String channelUserId, String accessKey, String googleCode, String googleRefreshKey, int channelType, String appleCode, int appleType, Object extra) throws ValreLiaExceptionCode, IOException, HttpException {
        // channelType and appleType always go out as decimal text. Null codes and keys are dropped
        // from the form.
        return auth(post(context, "myinfo", "uid", channelUserId, "access_key", accessKey, "channel_type", String.valueOf(channelType),
                "google_code", googleCode, "google_refresh_key", googleRefreshKey, "apple_code", appleCode, "apple_type", String.valueOf(appleType)));
    }

    public ValreLiaAuth callTouristLogin(Context context) throws ValreLiaExceptionCode, HttpException, IOException {
        // Sends only the common fields that request adds.
        return auth(post(context, "tourist_login"));
    }

    public ValreLiaAuth callTouristBind(Context context, String accessKey, String username, String password) throws ValreLiaExceptionCode, HttpException, IOException {
        return auth(post(context, "tourist_bind", "access_key", accessKey, "username", username, "password", password));
    }

    /** Asks the server to send an SMS code; -105 asks for the image code first. */
    public void callPhoneCaptcha(Context context, String tel, String countryId, String captcha, String resetPwd) throws ValreLiaExceptionCode {
        // Only network failures are rewrapped, as code 1. A non-zero envelope code, such as -105,
        // passes through as the server's own ValreLiaExceptionCode.
        try {
            post(context, "phone_captcha", "tel", tel, "country_id", countryId, "captcha", captcha, "reset_pwd", resetPwd);
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            throw new ValreLiaExceptionCode(1, e.getMessage());
        }
    }

    /** Image code for this device. */
    public Bitmap callGetImageCaptcha(Context context) throws ValreLiaExceptionCode, HttpException, IOException {
        // The body is either an image or a JSON envelope, and a leading '{' is taken to mean JSON.
        // parse then throws the server's code. If such an envelope carries code 0, parse returns,
        // and decodeByteArray answers null for non-image bytes.
        byte[] body = request(context, "image_captcha");
        if (body.length > 0 && body[0] == '{') {
            parse(body);
        }
        return BitmapFactory.decodeByteArray(body, 0, body.length);
    }

    /** Registers a phone account; its username is the tel. */
    public ValreLiaAuth callRegister(Context context, String tel, String countryId, String nickname, String smsCode, String password) throws ValreLiaExceptionCode, HttpException, IOException {
        return auth(post(context, "register", "tel", tel, "country_id", countryId, "nickname", nickname, "sms_code", smsCode, "password", password));
    }

    public RevertUserEntity callRevertUser(Context context, String accessKey) throws ValreLiaExceptionCode, HttpException, IOException {
        JSONObject answer = post(context, "revert_user", "access_key", accessKey);
        // answer.optInt("code") is always 0 here, because parse throws for any other code. A
        // missing data object is sent on as "{}".
        return new RevertUserEntity(answer.optInt("code"), answer.optString("message"), answer.optString("request_id"), data(answer).toString(), true);
    }

    public DestroyUserEntity callDestroyUser(Context context, String accessToken) throws ValreLiaExceptionCode, HttpException, IOException {
        JSONObject answer = post(context, "destroy_user", "access_key", accessToken);
        JSONObject data = data(answer);
        // A missing voucher_no gives an empty string, never null.
        return new DestroyUserEntity(answer.optInt("code"), answer.optString("message"), answer.optString("request_id"), data.toString(), data.optString("voucher_no"));
    }

    public void callGetConfig(Context context) throws ValreLiaExceptionCode, HttpException, IOException {
        // Missing fields become "" or false, so a config without a notice clears any earlier
        // notice.
        JSONObject data = data(post(context, "config"));
        CalravikAuthApiConifg config = CalravikAuthApiConifg.sharedConfig();
        config.notice = data.optString("notice");
        config.reportRevenue = data.optBoolean("report_revenue");
        CoreModel.appsflyer_dev_key = data.optString("appsflyer_dev_key");
    }

    public void callGetPayConfig(Context context) throws ValreLiaExceptionCode, HttpException, IOException {
        // Only the envelope code is checked; nothing from the answer is kept.
        post(context, "pay_config");
    }

    /** Reset state, reset url, agreement switch, agreement url, customer-service url. */
    public String[] callGetSwitch(Context context) throws ValreLiaExceptionCode {
        // Callers depend on the array order: 0 reset_state, 1 reset_url, 2 agreement_switch, 3
        // agreement_url, 4 service_url. Missing fields are empty strings, never null.
        try {
            JSONObject data = data(post(context, "switch"));
            return new String[]{data.optString("reset_state"), data.optString("reset_url"), data.optString("agreement_switch"),
                    data.optString("agreement_url"), data.optString("service_url")};
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            throw new ValreLiaExceptionCode(1, e.getMessage());
        }
    }

    /** Creates an order and answers the server's trade no. */
    public String callCreateOrder(Context context, String accessToken, String outTradeNo, String productId, String productName, String productDesc, int count, int price,
                                  String rid, String rname, String rgender, String gid, String uid, String ext1, String ext2) throws ValreLiaExceptionCode, HttpException, IOException {
        // count and price go out as decimal text, and null optional fields such as ext1 are left
        // out. An absent trade_no gives "".
        return data(post(context, "create_order", "access_key", accessToken, "out_trade_no", outTradeNo, "product_id", productId, "product_name", productName,
                "product_desc", productDesc, "count", String.valueOf(count), "price", String.valueOf(price), "rid", rid, "rname", rname, "rgender", rgender,
                "gid", gid, "uid", uid, "ext1", ext1, "ext2", ext2)).optString("trade_no");
    }

    public boolean callVerifyPurchase(Context context, String tradeNo, String googleOrderId, String productId, String purchaseToken) throws ValreLiaExceptionCode, HttpException, IOException {
        // Returns true whenever post did not throw, because a rejection arrives as
        // ValreLiaExceptionCode. The retry threads therefore retry only on exceptions.
        post(context, "verify_purchase", "trade_no", tradeNo, "google_order_id", googleOrderId, "product_id", productId, "purchase_token", purchaseToken);
        return true;
    }

    public boolean uploadGooglePayInfo(Context context, String rechargeOrderNo, String uid, String price, String currencyCode) throws ValreLiaExceptionCode, IOException, HttpException {
        // As with callVerifyPurchase, the result is true unless post throws.
        post(context, "upload_pay_info", "recharge_order_no", rechargeOrderNo, "uid", uid, "price", price, "currency", currencyCode);
        return true;
    }

    /** One page of the user's orders: {"orders":[...],"nextPageToken":""}. */
    public JSONObject callQueryHistoryOrders(Context context, String accessToken, long startTime, long endTime, int pageSize, String pageToken) throws ValreLiaExceptionCode, HttpException, IOException {
        // A null pageToken is left out of the form. The data object is returned as is, or empty if
        // the answer has none.
        return data(post(context, "history_orders", "access_key", accessToken, "start_time", String.valueOf(startTime), "end_time", String.valueOf(endTime),
                "page_size", String.valueOf(pageSize), "page_token", pageToken));
    }

    public void callNotifyZone(Context context, String accessToken, String gid, String gname, String rid, String rname) throws ValreLiaExceptionCode, HttpException, IOException {
        post(context, "notify_zone", "access_key", accessToken, "gid", gid, "gname", gname, "rid", rid, "rname", rname);
    }

    public void callCreateRole(Context context, String accessToken, String roleId, String roleName) throws ValreLiaExceptionCode, HttpException, IOException {
        post(context, "create_role", "access_key", accessToken, "role_id", roleId, "role_name", roleName);
    }

    /** Signed POST; answers the whole JSON envelope when its code is 0. */
    JSONObject post(Context context, String name, String... keyValues) throws ValreLiaExceptionCode, HttpException, IOException {
        // Non-JSON and non-zero answers always throw, so a caller gets a JSONObject only for code
        // 0.
        return parse(request(context, name, keyValues));
    }

    /**
     * Builds the form from the pairs, adds the common fields and a signature, posts it, and
     * returns the raw body of a 2xx response without reading it.
     */
    private byte[] request(Context context, String name, String... keyValues) throws HttpException, IOException {
        // TreeMap keeps the keys sorted, so the signed text follows key order whatever order the
        // call passed the pairs in. A repeated key keeps its last value.
        Map<String, String> params = new TreeMap<String, String>();
        // Walks the arguments in pairs. A trailing key with no value is ignored, and a pair whose
        // value is null is skipped entirely.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                params.put(keyValues[i], keyValues[i + 1]);
            }
        }
        // The common fields are added after the call's pairs, so they replace any call pair with
        // the same key. put leaves out empty CoreModel values.
        put(params, "merchant_id", CoreModel.merchantId);
        put(params, "app_id", CoreModel.appId);
        put(params, "server_id", CoreModel.serverId);
        put(params, "channel", CoreModel.channel);
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // If ANDROID_ID is null or empty, the literal text "udid" is sent, so the field is always
        // present.
        params.put("udid", TextUtils.isEmpty(udid) ? "udid" : udid);
        // ts changes on every call, so two identical requests still get different signatures.
        params.put("ts", String.valueOf(System.currentTimeMillis()));

        // signText holds the raw values and form holds URL-encoded ones, both in the same sorted
        // order. For example, {a=1, b=x y} gives the signed text "a=1&b=x y" and the form
        // "a=1&b=x+y".
        StringBuilder signText = new StringBuilder();
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (signText.length() > 0) {
                signText.append('&');
                form.append('&');
            }
            signText.append(entry.getKey()).append('=').append(entry.getValue());
            form.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // The app key is appended with no separator and never appears in the form. A null key adds
        // nothing.
        signText.append(CoreModel.appKey == null ? "" : CoreModel.appKey);
        // sign goes last and is not part of its own signed text.
        form.append("&sign=").append(md5(signText.toString()));

        // "api/" is appended directly, so the base URL resource must end with a slash.
        URL url = new URL(context.getString(CalravikSDKR.string.valrelia_base_url) + "api/" + name);
        LogUtils.d(TAG, "POST " + url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Timeouts are in milliseconds. A timeout reaches the caller as an IOException, since
            // SocketTimeoutException is one.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            // Any status outside 200–299 throws before the body is read, so error bodies are never
            // parsed.
            if (status < 200 || status > 299) {
                throw new HttpException("HTTP " + status + " for api/" + name);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            // disconnect runs on every path, including after an HttpException.
            connection.disconnect();
        }
    }

    /**
     * Decodes the body as UTF-8 JSON. Invalid JSON or a missing integer code becomes an
     * IOException carrying the text. A non-zero code becomes a ValreLiaExceptionCode with the
     * code, the message, and data.access_key if present, else null.
     */
    private static JSONObject parse(byte[] body) throws ValreLiaExceptionCode, IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        LogUtils.d(TAG, text);
        try {
            JSONObject answer = new JSONObject(text);
            int code = answer.getInt("code");
            if (code != 0) {
                throw new ValreLiaExceptionCode(code, answer.optString("message"), data(answer).optString("access_key", null));
            }
            return answer;
        } catch (JSONException e) {
            throw new IOException("bad answer: " + text, e);
        }
    }

    /**
     * Gives an empty object instead of null, so callers can chain optX calls on envelopes that
     * have no data.
     */
    private static JSONObject data(JSONObject answer) {
        JSONObject data = answer.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * Copies the data fields into a new ValreLiaAuth. optString turns each missing field into "",
     * never null.
     */
    private static ValreLiaAuth auth(JSONObject answer) {
        JSONObject data = data(answer);
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.mMid = data.optString("uid");
        auth.mUName = data.optString("nickname");
        auth.mAvatar = data.optString("avatar");
        auth.mBig_Avatar = data.optString("big_avatar");
        auth.third_accessKey = data.optString("third_access_key");
        auth.mAccessKey = data.optString("access_key");
        auth.mExpires = data.optString("expires");
        auth.mLongExpires = data.optString("long_expires");
        return auth;
    }

    /**
     * Skips null and empty values, so unset CoreModel settings appear neither in the form nor in
     * the signature.
     */
    private static void put(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 text, always 32 characters. The b & 0xff keeps
     * bytes above 127 from printing as negative values.
     */
    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
