/*
 * Holds the app's six-digit password and an on/off switch in a private SharedPreferences file,
 * storing the password as Base64 of its bytes. The start*Activity methods record the running flow
 * in mNState and launch PasswordActivity for a result with the matching extra; the *Dialog
 * variants only record the flow. PasswordActivity reports back through onResult, which saves a new
 * password only in the set and reset flows and marks the check as passed. The passed-check flag is
 * static, so every instance shares it.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

public class PasswordManager {

    /**
     * Intent-extra values read by PasswordActivity.initialize; set (1) and check (2) equal
     * PwdInputState's values, so mNState can hold either family.
     */
    public static final int ACTIVITY_STATE_CHECK_PASSWORD = 2;

    public static final int ACTIVITY_STATE_SET_PASSWORD = 1;
    
    public static final int ACTIVITY_STATE_RESET_PASSWORD = 3;
    
    public static final String KEY_FOR_ACTIVITY_STATE = "activity_state";
    
    /**
     * Result codes for onResult; only RESULT_OK changes any state.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILD = 2;

    /**
     * setPassword rejects any value not exactly this long.
     */
    private static final int PWD_LEN = 6;
    private static final String KEY_FOR_PWD = "store_password";
    private static final String KEY_PWD = "key_password";
    private static final String KEY_SWITCH = "key_switch";
    /**
     * Current flow: PwdInputState.STATE_SET_PASSWORD (1), STATE_CHECK_PASSWORD (2) or
     * ACTIVITY_STATE_RESET_PASSWORD (3); it stays 0 until a start method runs.
     */
    int mNState = 0;
    PwdCallBack mCallBack = null;
    private Context mContext;
    private SharedPreferences mSharePref;
    private SharedPreferences.Editor mShareEditor;
    /**
     * Decoded password, or null when none is stored or decoding failed; hasSetPwd reports null as
     * no password.
     */
    private String mPassword;
    private boolean mPasswordSwitchValue;
    
    public static boolean mhasCheckPassword = false;
    
    public PasswordManager(Context context) {
        mContext = context;
        mSharePref = mContext.getSharedPreferences(KEY_FOR_PWD, Context.MODE_PRIVATE);
        mShareEditor = mSharePref.edit();
        String strEncrypt = mSharePref.getString(KEY_PWD, null);
        if (strEncrypt != null) {
            mPassword = decryptPassword(strEncrypt);
        }
        mPasswordSwitchValue = mSharePref.getBoolean(KEY_SWITCH, false);        
    }
    
    /**
     * Decodes Base64 into a String with the platform default charset; malformed input is caught
     * and yields null.
     */
    private String decryptPassword(String strPass) {
        String password = null;
        try {
            byte[] strByte = Base64.decode(strPass, Base64.DEFAULT);
            password = new String(strByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return password;
    }
    
    /**
     * Encodes as many bytes as mPassword has chars; the six ASCII digits give one byte each, so
     * the whole password is covered. mPassword must be set before this is called.
     */
    private String encryptPassword() {
        String strPass = null;
        try {
            byte[] strByte = mPassword.getBytes();
            strPass = Base64.encodeToString(strByte, 0, mPassword.length(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strPass;
    }
    
    private void savePassword() {
        mShareEditor.putString(KEY_PWD, encryptPassword());
        // commit writes synchronously before returning.
        mShareEditor.commit();
    }

    private void savePasswordSwitchValue() {
        mShareEditor.putBoolean(KEY_SWITCH, mPasswordSwitchValue);
        mShareEditor.commit();
    }
    
    public void changeCallBack(PwdCallBack callBack) {
        mCallBack = callBack;
    }
    
    public boolean checkPassword() {
        return false;
    }

    public String getPassword() {
        return mPassword;
    }
    
    public boolean getPasswordSwitchValue() {
        return mPasswordSwitchValue;
    }
    
    public boolean hasCheckPwd() {
        return mhasCheckPassword;
    }
    
    public boolean hasSetPwd() {
        return (mPassword != null);
    }
    
    /**
     * For example, after startSetPasswordActivity (mNState 1), onResult(RESULT_OK, "123456")
     * stores and saves the password; after startCheckPasswordActivity (mNState 2) the param is
     * ignored. In both cases the shared check flag becomes true.
     */
    public void onResult(int which, Object param) {
        switch (which) {
            case RESULT_OK:
                if (mNState == PwdInputState.STATE_SET_PASSWORD
                        || mNState == ACTIVITY_STATE_RESET_PASSWORD) {
                    setPassword((String) param);
                }
                
                mhasCheckPassword = true;
                break;
        }
    }
    
    public void setCheckPwd(boolean hasCheck) {
        mhasCheckPassword = hasCheck;
    }

    public void setPassword(String password) {
        // Null or wrong-length values are ignored, leaving the old password in place.
        if (password != null && password.length() == PWD_LEN) {
            mPassword = password;
            savePassword();
        }
    }
    
    public void setPasswordSwitchValue(boolean isOpen) {
        // Writes to preferences only when the value changes.
        if (mPasswordSwitchValue != isOpen) {
            mPasswordSwitchValue = isOpen;
            savePasswordSwitchValue();
        }
    }
    
    /**
     * The context must be an Activity because it is cast to start one; the request code is 2.
     */
    public void startCheckPasswordActivity(Context context) {
        mContext = context;        
        mNState = PwdInputState.STATE_CHECK_PASSWORD;
        Intent intent = new Intent();
        intent.setClass(mContext, PasswordActivity.class);        
        intent.putExtra(KEY_FOR_ACTIVITY_STATE, ACTIVITY_STATE_CHECK_PASSWORD);
        ((Activity)mContext).startActivityForResult(intent, PwdInputState.STATE_CHECK_PASSWORD);
    }
    
    /**
     * Records the flow without starting any UI, so a later onResult applies the check rules.
     */
    public void startCheckPasswordDialog(Context context) {
        mContext = context;
        mNState = PwdInputState.STATE_CHECK_PASSWORD;
    }

    public void startResetPasswordActivity(Context context) {
        mContext = context;
        mNState = ACTIVITY_STATE_RESET_PASSWORD;
        Intent intent = new Intent();
        intent.setClass(mContext, PasswordActivity.class);
        intent.putExtra(KEY_FOR_ACTIVITY_STATE, ACTIVITY_STATE_RESET_PASSWORD);
        ((Activity)mContext).startActivityForResult(intent, ACTIVITY_STATE_RESET_PASSWORD);
    }
    
    public void startResetPasswordDialog(Context context) {
        mContext = context;
        mNState = ACTIVITY_STATE_RESET_PASSWORD;
    }
    
    public void startSetPasswordActivity(Context context) {
        mContext = context;
        mNState = PwdInputState.STATE_SET_PASSWORD;
        Intent intent = new Intent();
        intent.setClass(mContext, PasswordActivity.class);        
        intent.putExtra(KEY_FOR_ACTIVITY_STATE, ACTIVITY_STATE_SET_PASSWORD);
        ((Activity)mContext).startActivityForResult(intent, PwdInputState.STATE_SET_PASSWORD);
    }

    public void startSetPasswordDialog(Context context) {        
        mContext = context;
        mNState = PwdInputState.STATE_SET_PASSWORD;
    }
    
    /**
     * Holds constants only; the values 1 and 2 double as request codes for the set and check
     * activities.
     */
    public abstract class PwdInputState {
        public static final int STATE_SET_PASSWORD = 1;
        public static final int STATE_CHECK_PASSWORD = 2;
    }
}
