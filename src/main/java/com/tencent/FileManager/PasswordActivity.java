/*
 * Runs a six-digit PIN pad that checks, sets or resets the password held by the PasswordManager
 * from DataManager. Digits from KeyboardView arrive in onKeyboardTyped. Each digit is appended to
 * mPasswordBuffer and advances mInputState, the index of the last filled box. setPressedKeyEcho
 * then redraws the boxes, and updateStage acts once the sixth digit lands. mInputCategory drives a
 * small state machine in which set and reset both end in a confirm round compared against
 * mLastPassword. Error screens stay visible for WRONG_PWD_CLEAR_TIMEOUT before ClearRunnable
 * empties the boxes, and onResume restarts the flow named by the intent extra.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.tencent.FileManager.components.KeyboardView;
import com.tencent.LyFileManager.R;

public class PasswordActivity extends Activity implements KeyboardView.KeyboardTypedListener {
    
    public static boolean mStartAtPasswordActivity = false;
        
    /**
     * Posted on the keyboard view by postClearRunnable; running it goes through clearInput, which
     * also drops the mClearRunnable reference so the next error can post again.
     */
    private class ClearRunnable implements Runnable {
        @Override
        public void run() {
            clearInput();            
        }
    }

    private static final String PWD_ECHO = "*";

    /**
     * Message text size, applied in sp units by setupViews.
     */
    private static final float TESTSIZE = 21.0f;
    /**
     * Values for mInputCategory are CHECK_PASSWORD 1, SET_PASSWORD 2, NEED_TO_CONFIRM 3, CONFIRM
     * 4, CONFIRM_WRONG 5 and RESET_PWD_CHECK 6; they must stay distinct because updateStage
     * switches on them.
     */
    private static final int CONFIRM = 4;
    private static final int CHECK_PASSWORD = 1;    
    private static final int SET_PASSWORD = 2;
    /**
     * Box indices 0 to 5; mInputState equal to INPUT_PWD_6 means all six digits have been typed.
     */
    private static final int INPUT_PWD_1 = 0;
    private static final int INPUT_PWD_2 = INPUT_PWD_1 + 1;
    private static final int INPUT_PWD_3 = INPUT_PWD_2 + 1;
    private static final int INPUT_PWD_4 = INPUT_PWD_3 + 1;
    private static final int INPUT_PWD_5 = INPUT_PWD_4 + 1;
    private static final int INPUT_PWD_6 = INPUT_PWD_5 + 1;
    private static final int INVALID = 0;
    /**
     * Equals -1 and means no digit has been typed yet, so the first digit's increment lands on box
     * 0.
     */
    private static final int INITIALIZE = INVALID - 1;
    private static final int NEED_TO_CONFIRM = INVALID + 3;
    private static final int CONFIRM_WRONG = INVALID + 5;
    /**
     * Milliseconds an error or finished entry stays shown before the boxes are blanked.
     */
    private static final int WRONG_PWD_CLEAR_TIMEOUT = 300;
    /**
     * Opaque ARGB colours for the current box, earlier boxes, the normal message and the error
     * message.
     */
    private static final int PWD_TEXT_INPUT = 0xFF4D4D4D;
    private static final int PWD_TEXT_INPUTED = 0xFF8C8C8C;
    private static final int PWD_TEXT_OVEW = 0xFF888888;
    private static final int PWD_TEXT_WRONG = 0xFFCE1818;
    private static final int RESET_PWD_CHECK = 6;
    
    public static boolean mActivityStart = false;
    
    Handler mHandler = new Handler();
    
    private KeyboardView mKeyboard;
    /**
     * First-round entry, kept by NEED_TO_CONFIRM for the confirm comparison.
     */
    private String mLastPassword;
    /**
     * Digits typed in the current round; it is cleared between rounds, so while typing its length
     * is mInputState + 1.
     */
    private StringBuilder mPasswordBuffer = new StringBuilder();    
    private int mInputState = INITIALIZE;    
    private int mInputCategory = INVALID;    
    private TextView [] mPassword;    
    private TextView mMessageText;
    /**
     * Set only in the reset flow; it picks the confirm-new-password prompt over the type-again
     * prompt.
     */
    private boolean mResetPwd = false;
    /**
     * Non-null exactly while a delayed clear is pending; backspace is ignored during that window.
     */
    private Runnable mClearRunnable;
    /**
     * Tells initialize to keep the mInputState that onResume computed instead of resetting it.
     */
    private boolean mFromResume = false;
    /**
     * Posted 500 ms after a digit is shown in clear, it masks whichever box mInputState points to
     * when it runs, and does nothing once the state is back to INITIALIZE.
     */
    private Runnable mChangeToEcho = new Runnable(){

        @Override
        public void run() {
            if (mInputState != INITIALIZE)
                mPassword[mInputState].setText(PWD_ECHO);
        }
        
    };

    /**
     * Gives box focus the active frame and every other box the default frame, with one drawable of
     * each kind shared by all boxes. Each box is first pinned to its current width and height. An
     * index outside 0..5 leaves every box on the default frame.
     */
    private void changeInputFocus(int focus) {
        Bitmap activeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pwd_frame_active);
        Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pwd_frame_default);
        BitmapDrawable activeBmpDrawable = new BitmapDrawable(activeBitmap);
        BitmapDrawable defaultBmpDrawable = new BitmapDrawable(defaultBitmap);
        for (int i = 0; i < mPassword.length; i++) {
            mPassword[i].setWidth(mPassword[i].getWidth());
            mPassword[i].setHeight(mPassword[i].getHeight());
            if (i == focus) {
                mPassword[i].setBackgroundDrawable(activeBmpDrawable);
            } else {
                mPassword[i].setBackgroundDrawable(defaultBmpDrawable);
            }
        }
    }
    
    /**
     * Maps the intent's activity-state extra to a category and an opening prompt: check and set
     * ask for the password, while reset first asks for the old one and sets mResetPwd. A missing
     * or unknown extra gives INVALID, for which updateStage does nothing.
     */
    private void initialize() {
        int state = getIntent().getIntExtra(PasswordManager.KEY_FOR_ACTIVITY_STATE, INITIALIZE);
        Bitmap inputBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pwd_input);
        BitmapDrawable inputBmpDrawable = new BitmapDrawable(inputBitmap);
        switch (state) {
            case PasswordManager.ACTIVITY_STATE_CHECK_PASSWORD:
                mMessageText.setTextColor(PWD_TEXT_OVEW);
                mMessageText.setText(R.string.pwd_typed);
                mInputCategory = CHECK_PASSWORD;
                if (!mFromResume)
                    mInputState = INITIALIZE;
                updateStage();
                break;
            case PasswordManager.ACTIVITY_STATE_SET_PASSWORD:
                mMessageText.setTextColor(PWD_TEXT_OVEW);
                mMessageText.setText(R.string.pwd_typed);
                mInputCategory = SET_PASSWORD;
                if (!mFromResume) 
                    mInputState = INITIALIZE;
                updateStage();
                break;
            case PasswordManager.ACTIVITY_STATE_RESET_PASSWORD:
                mMessageText.setTextColor(PWD_TEXT_OVEW);
                mMessageText.setText(R.string.input_old_pwd);
                mResetPwd = true;
                mInputCategory = RESET_PWD_CHECK;
                if (!mFromResume)
                    mInputState = INITIALIZE;
                updateStage();                
                break;
            default:
                mFromResume = false;
                mInputCategory = INVALID;
                mInputState = INITIALIZE;
                updateStage();
        }
    }
    
    /**
     * Clears the shown input after a short delay.
     */
    private void postClearRunnable() {
        // Posts only when no clear is pending, so repeated errors don't stack clears; typing a
        // digit cancels a pending clear through clearInput in setPressedKeyEcho.
        if (mClearRunnable == null) {
            mClearRunnable = new ClearRunnable();
            mKeyboard.postDelayed(mClearRunnable, WRONG_PWD_CLEAR_TIMEOUT);
        }
    }

    /**
     * Clears all boxes and then redraws boxes 0..state: earlier boxes show the mask in the lighter
     * colour, box state uses the darker one, and focus moves to the next box. A state of
     * INITIALIZE leaves every box empty.
     */
    private void setPressedKeyEcho(int state, boolean isTyped) {
        clearInput();
        for (int i = 0; i < mPassword.length && i <= state; i++) {
            if (i == state) {
                mPassword[i].setTextColor(PWD_TEXT_INPUT);
                // After the sixth digit (state 5) focus wraps to box 0, ready for the next round.
                changeInputFocus((state + 1) % mPassword.length);
                if (isTyped) {
                    // A newly typed digit, the last char of the buffer, is shown in clear; a
                    // redraw after backspace shows only masks.
                    mPassword[i].setText(
                            mPasswordBuffer.toString().substring(mPasswordBuffer.length() - 1));
                    mHandler.postDelayed(mChangeToEcho, 500);
                } else {
                    mPassword[i].setText(PWD_ECHO);
                }
            } else {
                mPassword[i].setTextColor(PWD_TEXT_INPUTED);
                mPassword[i].setText(PWD_ECHO);
            }
        }
    }

    private void setupViews() {
        Bitmap inputBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pwd_input);
        mPassword = new TextView[6];        
        mPassword[INPUT_PWD_1] = (TextView) findViewById(R.id.password1);
        mPassword[INPUT_PWD_2] = (TextView) findViewById(R.id.password2);
        mPassword[INPUT_PWD_3] = (TextView) findViewById(R.id.password3);
        mPassword[INPUT_PWD_4] = (TextView) findViewById(R.id.password4);
        mPassword[INPUT_PWD_5] = (TextView) findViewById(R.id.password5);
        mPassword[INPUT_PWD_6] = (TextView) findViewById(R.id.password6);
        mMessageText = (TextView) findViewById(R.id.messageText);
        mMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TESTSIZE);
        mKeyboard = (KeyboardView) findViewById(R.id.keyboard);
        // Routes key presses to onKeyboardTyped.
        mKeyboard.setKeyboardTypedListener(this);
        changeInputFocus(0);
    }

    /**
     * Advances the state machine after each change to the buffer; most branches act only when
     * mInputState reaches INPUT_PWD_6. Branches that switch mInputCategory call this method again
     * to run the new category's entry step.
     */
    private void updateStage() {
        Bitmap inputBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pwd_input);
        BitmapDrawable inputBmpDrawable = new BitmapDrawable(inputBitmap);
        Bitmap errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pwd_error);
        BitmapDrawable errorBmpDrawable = new BitmapDrawable(errorBitmap);
        switch (mInputCategory) {
            case CHECK_PASSWORD:
                // For example, typing 123456 against a stored "123456" reports success to the
                // manager and closes with RESULT_OK. Any other six digits show the error and start
                // a new round, and with no stored password every entry fails.
                if (mInputState == INPUT_PWD_6) {
                    PasswordManager pwdManager = DataManager.getInstance().getPwdManager();
                    String pwd = pwdManager.getPassword();
                    if (mPasswordBuffer.toString().equals(pwd)) {
                        pwdManager.onResult(PasswordManager.RESULT_OK, null);
                        setResult(RESULT_OK, null);
                        finish();
                    }
                    else {
                    	mMessageText.setTextColor(PWD_TEXT_WRONG);
                    	mMessageText.setText(R.string.pwd_check_faied);
                    	mInputState = INITIALIZE;
                    	changeInputFocus(0);
                    	mPasswordBuffer.setLength(0);
                    	// The six masks stay visible beside the error until the delayed clear
                    	// runs.
                    	postClearRunnable();
                    }
                }                  
                break;
            case SET_PASSWORD:
                // For example, a first entry of 123456 switches the category to NEED_TO_CONFIRM
                // with the state reset, and the nested call moves "123456" into mLastPassword and
                // empties the buffer.
                if (mInputState == INPUT_PWD_6) {
                    mInputCategory = NEED_TO_CONFIRM;
                    mInputState = INITIALIZE;
                    changeInputFocus(0);
                    updateStage();
                    postClearRunnable();                    
                }                
                break;
            // Reached from NEED_TO_CONFIRM on a mismatch; going back to SET_PASSWORD at state
            // INITIALIZE makes the nested call a no-op, so the next six digits become a new first
            // entry that overwrites mLastPassword.
            case CONFIRM_WRONG:
                mMessageText.setTextColor(PWD_TEXT_WRONG);
                mMessageText.setText(R.string.pwd_confirm_faied);
                mPasswordBuffer.setLength(0);                
                mInputCategory = SET_PASSWORD;                
                mInputState = INITIALIZE;
                changeInputFocus(0);
                updateStage();
                postClearRunnable();
                break;
            // Hands the confirmed six digits to the manager, which stores them when its state is
            // set or reset.
            case CONFIRM:
                DataManager.getInstance().getPwdManager().onResult(
                        PasswordManager.RESULT_OK, mPasswordBuffer.toString());
                setResult(RESULT_OK, null);
                finish();
                break;
            case NEED_TO_CONFIRM:
                mMessageText.setTextColor(PWD_TEXT_OVEW);
                if (!mResetPwd) {
                    mMessageText.setText(R.string.pwd_typed_again);
                } else {
                    mMessageText.setText(R.string.confirm_new_pwd);
                }
                // Only the first entry's six digits are kept; an emptied confirm entry keeps them.
                if (mInputState == INITIALIZE && mPasswordBuffer.length() > 0) {
                    changeInputFocus(0);
                    mLastPassword = mPasswordBuffer.toString();
                    mPasswordBuffer.setLength(0);
                }
                // For example, with mLastPassword "123456", a confirm entry of "123456" leads to
                // CONFIRM and "123457" leads to CONFIRM_WRONG.
                if (mInputState == INPUT_PWD_6) {
                    mInputState = INITIALIZE;
                    changeInputFocus(0);
                    if (!mPasswordBuffer.toString().equals(mLastPassword)) {
                        mInputCategory = CONFIRM_WRONG;
                        updateStage();
                    } else {
                        mInputCategory = CONFIRM;
                        updateStage();
                    }
                }
                break;
            // Reset starts by verifying the old password; on a match it switches to SET_PASSWORD
            // with the new-password prompt. The set and confirm rounds then run as usual, with
            // mResetPwd choosing the confirm prompt.
            case RESET_PWD_CHECK:
                if (mInputState == INPUT_PWD_6) {
                    PasswordManager pwdManager = DataManager.getInstance().getPwdManager();
                    String pwd = pwdManager.getPassword();
                    if (mPasswordBuffer.toString().equals(pwd)) {
                        mMessageText.setTextColor(PWD_TEXT_OVEW);
                        mMessageText.setText(R.string.input_new_pwd);
                        mInputCategory = SET_PASSWORD;                        
                        mInputState = INITIALIZE;
                        changeInputFocus(0);
                        mPasswordBuffer.setLength(0);
                        postClearRunnable();
                    } else {
                        mMessageText.setTextColor(PWD_TEXT_WRONG);
                        mMessageText.setText(R.string.pwd_check_faied);
                        mInputState = INITIALIZE;
                        changeInputFocus(0);
                        mPasswordBuffer.setLength(0);
                        postClearRunnable();
                    }
                }
                break;
        }        
    }
    
    /**
     * Cancels any pending delayed clear and empties all six boxes; it leaves mPasswordBuffer and
     * mInputState untouched, so callers reset those themselves.
     */
    public void clearInput() {
        if (mClearRunnable != null) {
            mKeyboard.removeCallbacks(mClearRunnable);            
            mClearRunnable = null;
        }
        for (int i = 0; i < mPassword.length; i++) {
            mPassword[i].setText("");
        }
    }
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {       
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.password);
        // Binds the views here; the flow itself starts in onResume, which always follows onCreate.
        setupViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        switch (keyCode) {
        // Back closes without calling setResult or the manager, so the caller sees
        // RESULT_CANCELED; other keys are reported as unhandled.
        case KeyEvent.KEYCODE_BACK:
            finish();
            processed = true;
        default:
            break;
        }
        return processed;
    }

    @Override
    public void onKeyboardTyped(int key) {
        switch (key) {
            case KeyboardView.KEY_BACKSPACE:
                // delete the last typed digit
                if (mClearRunnable == null) {
                	// For example, with three digits (state 2), backspace leaves two digits at
                	// state 1 and redraws two masks; from a single digit the state returns to
                	// INITIALIZE and all boxes go blank.
                	int len = mPasswordBuffer.length();
                	if (len > 0) {
                		mPasswordBuffer.deleteCharAt(mPasswordBuffer.length() - 1);
                		if (mInputState != INITIALIZE) {
                			mInputState--;
                			if (mInputState == INITIALIZE) {
                				changeInputFocus(0);
                			}
                			setPressedKeyEcho(mInputState, false);
                		}
                		// Re-runs the stage with fewer digits; the sixth-digit checks cannot fire
                		// because the state is now at most 4.
                		updateStage();
                	}
                }
                break;
            case KeyboardView.KEY_CANCEL:
                // clear all typed digits
                clearInput();
                // Starts a new round in the same category; the clear posted below has nothing left
                // to empty, but it marks a pending clear that briefly blocks backspace.
                changeInputFocus(0);
                mInputState = INITIALIZE;
                mPasswordBuffer.setLength(0);
                postClearRunnable();
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Appends the key as its decimal digit, so key 7 adds "7".
                mPasswordBuffer.append(key);                
                // The first digit moves the state from INITIALIZE (-1) to box 0.
                mInputState++;                
                setPressedKeyEcho(mInputState, true);
                updateStage();
                break;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Every menu item is reported as handled.
        item.getItemId();
        return true;
    }
    
    @Override
    protected void onPause() {
        // Leaving the screen discards any partial entry, and the boxes blank after the delay.
        mInputState = INITIALIZE;
        mPasswordBuffer.setLength(0);
        postClearRunnable();        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mPasswordBuffer != null &&
                mPasswordBuffer.length() >= 0) {
            // Length minus one, so an empty buffer gives INITIALIZE and three digits give box 2.
            mInputState = mPasswordBuffer.length() - 1;
        }        
        mFromResume = true;
        // Re-reads the intent on every resume, so a half-done set, confirm or reset round starts
        // over from its first step.
        initialize();        
    }
    
    @Override    
    protected void onStart() {   
        // Static flag shared by every instance; it is true between onStart and onStop.
        mActivityStart = true;
        super.onStart();    
    }   
    
    @Override    
    protected void onStop() {        
        mActivityStart = false;
        DataManager.resetHasCheckPassword();
        super.onStop();    
    }
}
