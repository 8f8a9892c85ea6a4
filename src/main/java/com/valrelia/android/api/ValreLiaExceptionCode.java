/*
 * Carries a numeric SDK error code next to the exception message, plus an access key that only the
 * three-argument constructor sets. getErrorMessage turns a code into fixed English text, so a
 * caller can build a message for a code without any text from the server.
 */
package com.valrelia.android.api;

/**
 * Error answered by the SDK server (its JSON code other than 0), or code 1 for a network failure.
 */
public class ValreLiaExceptionCode extends Exception {

    /**
     * Public and not final, so any holder can read or overwrite the code after construction.
     */
    public int mCode;
    private String mAccessKey;

    public ValreLiaExceptionCode(int code, String message) {
        // Passes a null access key, so getAccessKey returns null for every error built with this
        // constructor.
        this(code, message, null);
    }

    public ValreLiaExceptionCode(int code, String message, String accessKey) {
        super(message);
        mCode = code;
        mAccessKey = accessKey;
    }

    /** Token sent with -107 (account pending deletion), usable to revert the deletion. */
    public String getAccessKey() {
        return mAccessKey;
    }

    /** Stock text for a code. */
    public static String getErrorMessage(int code) {
        switch (code) {
            case 1:
                return "Network error, please check the network";
            case -101:
                return "Wrong username or password";
            case -102:
                return "User already exists";
            case -103:
                return "Wrong SMS verification code";
            case -104:
                return "Wrong image verification code";
            case -105:
                return "Please enter the image verification code";
            case -106:
                return "Login expired, please log in again";
            case -107:
                return "This account is pending deletion";
            case -108:
                return "Order not found";
            case -109:
                return "Bad request signature";
            case -100099:
                return "Authorization failed";
            default:
                // Any code not listed falls back to the number itself, e.g. -999 gives "error code
                // -999".
                return "error code " + code;
        }
    }
}
