/*
 * Drives a six-digit password dialog with its own on-screen keypad, used to open the safe box, to
 * set a new password with confirmation, or to check the old password before a reset. Each key
 * press goes to onKeyboardTyped, which appends to mPasswordBuffer, advances mInputState, redraws
 * the six boxes and calls updateStage. updateStage is a state machine over mInputCategory: most
 * stages act only when the sixth digit arrives, then either call SafeBoxHandle or PasswordManager,
 * or switch category and call themselves again. After a wrong entry, a cancel or a stage change,
 * postClearRunnable wipes the boxes 300 ms later, and backspace is ignored until then.
 */
package com.tencent.FileManager.components.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.PasswordManager;
import com.tencent.FileManager.SafeBoxHandle;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.wifftp.gui.CustomDialog;
import com.tencent.LyFileManager.R;

public class PasswordDialog {
	FileCategoryFragment act;
	Context ct;
	CustomDialog dlg;

	/**
	 * INVALID through RESET_PWD_CHECK are values for mInputCategory, while the INPUT_PWD_* values
	 * are for mInputState. Equal numbers in the two sets belong to different fields.
	 */
	private static final int INVALID = 0;
	// 初始态
	private static final int INITIALIZE = -1;

	// 输入1-6位的密码
	private static final int INPUT_PWD_1 = 0;
	private static final int INPUT_PWD_2 = 1;
	private static final int INPUT_PWD_3 = 2;
	private static final int INPUT_PWD_4 = 3;
	private static final int INPUT_PWD_5 = 4;
	private static final int INPUT_PWD_6 = 5;

	// 需要输入确认密码
	private static final int NEED_TO_CONFIRM = 3;

	/** 确认密码错误 */
	private static final int CONFIRM_WRONG = 5;

	/** 确认密码完成 */
	private static final int CONFIRM = 4;

	/** 验证密码 */
	private static final int CHECK_PASSWORD = 1;

	/** 设置密码 */
	private static final int SET_PASSWORD = 2;

	/** 重设密码前验证原密码 */
	private static final int RESET_PWD_CHECK = 6;

	/*
	 * 自定义键盘定义说明：
	 * 布局文件：R.layout.password, mKeyboard[12]主体的12个ImageView，引用自layout ，通过tag相关联
	 * 
	 * KEY_NUM0-KEY_NUM9,分别为数字0-9
	 * KEY_BACKSPACE 退格键
	 * KEY_CANCEL 取消键
	 */
	public static final int KEY_NUM0 = 0;
	public static final int KEY_NUM1 = 1;
	public static final int KEY_NUM2 = 2;
	public static final int KEY_NUM3 = 3;
	public static final int KEY_NUM4 = 4;
	public static final int KEY_NUM5 = 5;
	public static final int KEY_NUM6 = 6;
	public static final int KEY_NUM7 = 7;
	public static final int KEY_NUM8 = 8;
	public static final int KEY_NUM9 = 9;
	/**
	 * Each key code equals the key's index in mKeyboard and the Integer tag set in setupViews.
	 * Codes 0 to 9 are digits.
	 */
	public static final int KEY_BACKSPACE = 10;
	public static final int KEY_CANCEL = 11;

	private ImageView[] mKeyboard;

	/**
	 * Text size in sp for the message line.
	 */
	private static final float TESTSIZE = 21;
	// 密码数字显示成*符
	private static final String PWD_ECHO = "*"; 

	// 错误密码退格等待时间
	private static final int WRONG_PWD_CLEAR_TIMEOUT = 300;

	
	/** 密码输入项的文字颜色 */
	private static final int PWD_TEXT_INPUT = 0xFF4D4D4D; // 光标位置颜色
	private static final int PWD_TEXT_INPUTED = 0xFF8C8C8C; // 输入完成颜色
	private static final int PWD_TEXT_OVEW = 0xFF888888; // 不可输入颜色
	private static final int PWD_TEXT_WRONG = 0xFFCE1818; // 错误颜色
	/**
	 * The six digit boxes; index i holds digit i + 1.
	 */
	private TextView[] mPassword;
	private TextView mMessageText;

	/**
	 * Digits typed so far, one char each. In normal entry its length is mInputState + 1.
	 */
	private StringBuilder mPasswordBuffer = new StringBuilder();
	/**
	 * INITIALIZE (-1) when nothing is typed, INPUT_PWD_6 (5) when all six digits are in.
	 */
	private int mInputState = INITIALIZE;		// 已输入密码的位置
	/**
	 * Current stage handled by updateStage, one of the category constants.
	 */
	private int mInputCategory = INVALID;	// 输入时，当前的状态
	/**
	 * Set in reset mode; it only switches the confirm prompt to the new-password text.
	 */
	private boolean mResetPwd = false;
	/**
	 * While true, the entry modes in initialize keep the current mInputState; the default mode
	 * sets it back to false.
	 */
	private boolean mFromResume = false;

	/** 第一次输入的密码，用于确认 */
	private String mLastPassword;

	/**
	 * mClearRunnable : 控件延时清理输入错误时显示的密码
	 */
	private Runnable mClearRunnable;
	Handler mHandler = new Handler();
	
	/**
	 * Posted by postClearRunnable. It runs clearInput, which also sets mClearRunnable back to null
	 * and so lets backspace work again.
	 */
	private class ClearRunnable implements Runnable {
		public void run() {
			clearInput();
		}
	}
	/**
	 * The content view must be set before setupViews, because its findViewById calls read that
	 * view; initialize needs those views too.
	 */
	public PasswordDialog(FileCategoryFragment act, Context ct) {
		this.act = act;
		this.ct = ct;
		dlg = new CustomDialog(ct);
		dlg.setContentView(R.layout.password);
		setupViews();
		// length() is never negative, so the else branch runs. With the new empty buffer it gives
		// -1, which is INITIALIZE.
		if (mPasswordBuffer == null || mPasswordBuffer.length() < 0)
			;
		else
			mInputState = mPasswordBuffer.length() - 1;
		mFromResume = true;
		initialize();
	}
	/**
	 * Replaces the box at mInputState with PWD_ECHO when that index is in 0..5.
	 */
	private Runnable mChangeToEcho = new Runnable() {
		public void run() {
			if (mInputState == INITIALIZE || mInputState > INPUT_PWD_6) {
			} else {
				mPassword[mInputState].setText( PWD_ECHO);
			}
		}
	};
	/**
	 * Redraws the boxes for a state index: it clears all boxes, then gives boxes 0..key the echo
	 * frames and colours box key. For key 2, boxes 0, 1 and 2 get frames; for key -1 the loop
	 * breaks at once and every box stays cleared.
	 */
	private void setPressedKeyEcho(int key, boolean pressed) {
		// 清空之前的输入,直接覆盖
		clearInput();

		for (int i = 0; i < mPassword.length; i++) {

			if (i > key) {
				break;
			}

			if (i == key) {	 //当前输入位文字变色
				mPassword[i].setTextColor(PWD_TEXT_INPUT);

				// Focus moves to the next box and wraps, so key 5 gives 0.
				changeInputFocus((key + 1)%mPassword.length);
			}

			// 在原先的按钮背景上更换为水晶背景
			if (i == 0) {
				mPassword[i].setBackgroundResource( R.drawable.pwd1_frame_echo);
			} else 	if (i == 6) {
				mPassword[i].setBackgroundResource(R.drawable.pwd6_frame_echo);
			} else {
				mPassword[i].setBackgroundResource( R.drawable.pwd0_frame_echo);
			}
		}
	}
private void setupViews() {
	
	
	
	// load the keyboard bitmap
	 Bitmap PickPwd= BitmapFactory.decodeResource(ct.getResources(),
				R.drawable.pwd_input);

		
	mPassword = new TextView[6];
	mPassword[0] = (TextView)dlg.findViewById(R.id.password1);
	mPassword[1] = (TextView)dlg.findViewById(R.id.password2);
	mPassword[2] = (TextView)dlg.findViewById(R.id.password3);
	mPassword[3] = (TextView)dlg.findViewById(R.id.password4);
	mPassword[4] = (TextView)dlg.findViewById(R.id.password5);
	mPassword[5] = (TextView)dlg.findViewById(R.id.password6);
	mMessageText=(TextView)dlg.findViewById(R.id.messageText);
	mMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
			PasswordDialog.TESTSIZE);
	
	mKeyboard = new ImageView[12];
	mKeyboard[0] = (ImageView)dlg.findViewById(R.id.keyboard0);
	mKeyboard[1] = (ImageView)dlg.findViewById(R.id.keyboard1);
	mKeyboard[2] = (ImageView)dlg.findViewById(R.id.keyboard2);
	mKeyboard[3] = (ImageView)dlg.findViewById(R.id.keyboard3);
	mKeyboard[4] = (ImageView)dlg.findViewById(R.id.keyboard4);
	mKeyboard[5] = (ImageView)dlg.findViewById(R.id.keyboard5);
	mKeyboard[6] = (ImageView)dlg.findViewById(R.id.keyboard6);
	mKeyboard[7] = (ImageView)dlg.findViewById(R.id.keyboard7);
	mKeyboard[8] = (ImageView)dlg.findViewById(R.id.keyboard8);
	mKeyboard[9] = (ImageView)dlg.findViewById(R.id.keyboard9);
    mKeyboard[10] = (ImageView)dlg.findViewById(R.id.keyboard_backspace);
	mKeyboard[11] = (ImageView)dlg.findViewById(R.id.keyboardcancel);
		
	// Every key gets the same kind of listener; the tag, not the view, tells onKeyboardTyped which
	// key was pressed, so tag order must match the key codes.
	for (int i= 0; i< mKeyboard.length; i++){
		mKeyboard[i].setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final Object tag = v.getTag();
				if (tag instanceof Integer) {
					onKeyboardTyped((Integer) tag);
				}
			}
		});
		mKeyboard[i].setTag(Integer.valueOf(i));
	}
	changeInputFocus(0);
	
}
/**
 * Decodes the active and default frame bitmaps on every call.
 */
private void changeInputFocus(int position) {
	
	Bitmap PickPwd= BitmapFactory.decodeResource(ct.getResources(),
			R.drawable.pwd_frame_active);
	Bitmap bm = BitmapFactory.decodeResource(ct.getResources(),
			R.drawable.pwd_frame_default);
	Drawable mKeyboardActive = new BitmapDrawable(PickPwd);
	Drawable mKeyboardDefault = new BitmapDrawable(bm);
	for(int i=0; i< mPassword.length; i++){
	}
}

/**
 * Maps the fragment's state 1, 2 and 3 to SET_PASSWORD, CHECK_PASSWORD and RESET_PWD_CHECK and
 * sets the matching prompt. It then runs updateStage once, which changes nothing for these stages
 * at INITIALIZE.
 */
private void initialize(){
int state =act.getPasswordDialogState();
		
		
		
		
		
		// load the keyboard bitmap
		 Bitmap npwd = BitmapFactory.decodeResource(ct.getResources(),
					R.drawable.pwd_input);
		Drawable mKeyboardDefault = new BitmapDrawable(npwd);
		switch (state) {
		case 1:
			mMessageText.setTextColor(PWD_TEXT_OVEW);
			mMessageText.setText(R.string.pwd_typed);
			mInputCategory = SET_PASSWORD;
			if (!mFromResume)
				mInputState = INITIALIZE;
			updateStage();
			break;
		case 2:
			mMessageText.setTextColor(PWD_TEXT_OVEW);
			mMessageText.setText(R.string.pwd_typed);
			mInputCategory = CHECK_PASSWORD;
			if (!mFromResume)
				mInputState = INITIALIZE;
			updateStage();
			break;
		case 3:
			mMessageText.setTextColor(PWD_TEXT_OVEW);
			mMessageText.setText(R.string.input_old_pwd);
			mResetPwd = true;
			mInputCategory = RESET_PWD_CHECK;
			if (!mFromResume)
				mInputState = INITIALIZE;
			updateStage();
			break;

		// Any other state leaves the category INVALID, so digits still fill the buffer but no
		// stage ever acts on them.
		default:
			mFromResume = false;
			mInputCategory = INVALID;
			mInputState = INITIALIZE;			
			updateStage();
			break;
		}

	
}
private void updateStage() {
	 Bitmap npwd = BitmapFactory.decodeResource(ct.getResources(),
				R.drawable.pwd_input);
		Drawable mKeyboardDefault = new BitmapDrawable(npwd);
		
		 Bitmap PickPwd = BitmapFactory.decodeResource(ct.getResources(),
					R.drawable.pwd_error);
		Drawable Keyboardperror = new BitmapDrawable(PickPwd);
	// Stages that change mInputCategory call updateStage again so the new stage runs at once. For
	// example, SET_PASSWORD at six digits moves to NEED_TO_CONFIRM, which saves the digits in
	// mLastPassword and empties the buffer.
	switch (mInputCategory) {
	case INVALID:
		break;

	case CHECK_PASSWORD:
		if (mInputState == INPUT_PWD_6) 
		{
			PasswordManager manager = DataManager.getInstance().getPwdManager();
			String storedPassword = manager.getPassword();
			SafeBoxHandle sh = SafeBoxHandle.getInstance();
			
			// The six typed digits go to EnterSafeBox. On success the manager gets RESULT_OK with
			// no password, the dialog hides and GotoImportPage runs.
			if (sh.EnterSafeBox(mPasswordBuffer.toString()))			
			{
					manager.onResult(PasswordManager.RESULT_OK, null);
					dlg.hide();
					GotoImportPage();
				
			} 
			else {
				// State, focus and buffer are reset together so the next key starts at box 0; the
				// boxes are wiped after the delay.
				mMessageText.setTextColor(PWD_TEXT_WRONG);
				mMessageText.setText(R.string.pwd_check_faied);
					Toast.makeText(ct, "该保险箱不存在！", Toast.LENGTH_SHORT).show();
					mInputState = INITIALIZE;					
					changeInputFocus(0);
				mPasswordBuffer.setLength(0);

				postClearRunnable();
			}
		}
		break;

	case SET_PASSWORD:

		if (mInputState == INPUT_PWD_6) {
			mInputCategory = NEED_TO_CONFIRM;
			mInputState = INITIALIZE;
			changeInputFocus(0);
			updateStage();
			postClearRunnable();
		}
		break;

	case NEED_TO_CONFIRM:
		mMessageText.setTextColor(PWD_TEXT_OVEW);

		if (!mResetPwd)
			mMessageText.setText(R.string.pwd_typed_again);
		else
			mMessageText.setText(R.string.confirm_new_pwd);

		// Only the first entry's six digits are kept; an emptied confirm entry keeps them.
		if (mInputState == INITIALIZE && mPasswordBuffer.length() > 0) {
			changeInputFocus(0);
			mLastPassword = mPasswordBuffer.toString();
			mPasswordBuffer.setLength(0);
		}
		// The second entry is complete and is compared with mLastPassword: 123456 then 123456 goes
		// to CONFIRM, while 123456 then 123465 goes to CONFIRM_WRONG.
		if (mInputState == INPUT_PWD_6) {

			mInputState = INITIALIZE;
			changeInputFocus(0);

			final String newPassword = mPasswordBuffer.toString();
			if (newPassword.equals(mLastPassword)) {
				mInputCategory = CONFIRM;
				updateStage();
			} else {
				mInputCategory = CONFIRM_WRONG;
				updateStage();
			}

		}
		break;

	// mPasswordBuffer still holds the confirmed digits, because nothing clears it between the
	// comparison and this stage. They are passed to the manager as the new password.
	case CONFIRM:
		PasswordManager manager = DataManager.getInstance().getPwdManager();
		manager.onResult(PasswordManager.RESULT_OK, mPasswordBuffer
				.toString());
		dlg.hide();
		break;

	// Drops the second entry and returns to SET_PASSWORD, so both entries must be typed again; the
	// nested call does nothing at INITIALIZE.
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

	// A match moves to SET_PASSWORD, so the new password then needs entry and confirmation. A
	// mismatch stays in this stage for another try.
	case RESET_PWD_CHECK:
		if (mInputState == INPUT_PWD_6) {
			PasswordManager passwordmanger = DataManager.getInstance().getPwdManager();
			final String storedPassword = passwordmanger.getPassword();
			final String inputPassword = mPasswordBuffer.toString();

			if (inputPassword.equals(storedPassword)) {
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

	default:
		break;
	}
}
/**
 * At most one clear is pending: while one is queued, further calls do nothing. It is posted
 * through the first key's view, so it runs on the UI thread.
 */
private void postClearRunnable() {
	
		if ((mClearRunnable == null) && (mKeyboard[0] != null)) {
			mClearRunnable = new ClearRunnable();
			mKeyboard[0].postDelayed(mClearRunnable,
					WRONG_PWD_CLEAR_TIMEOUT);
		}
}
/**
 * Cancels any queued clear first so it cannot wipe digits typed after this call. It then blanks
 * every box and restores its default frame, with box 0 using its own frame.
 */
public void clearInput() {
	if ((mClearRunnable != null) && (mKeyboard[0] != null)) {
		mKeyboard[0].removeCallbacks(mClearRunnable);
		mClearRunnable = null;
	}
	for (int i = 0; i < mPassword.length; i++) {

		mPassword[i].setText("");
		
		if (i == 0) {
			mPassword[i].setBackgroundResource(R.drawable.pwd1_frame_default);
		} else if (i == 6) {
			mPassword[i].setBackgroundResource(R.drawable.pwd6_frame_default);
		} else {
			mPassword[i].setBackgroundResource(R.drawable.pwd0_frame_default);
		}
	}
}
/**
 * Puts the dialog back into CHECK_PASSWORD with an empty buffer and empty boxes.
 */
public void initview()
{
	mMessageText.setTextColor(PWD_TEXT_OVEW);
	mMessageText.setText(R.string.pwd_typed);
	mInputCategory = CHECK_PASSWORD;
	mInputState = INITIALIZE;
	mPasswordBuffer.setLength(0);
	clearInput();
	changeInputFocus(0);
}

/**
 * Handles every keypad press; key is a code from KEY_NUM0 to KEY_CANCEL, and any other value is
 * ignored.
 */
public void onKeyboardTyped(int key)	 {
	 
		switch (key) {
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			// Accepts digits until mInputState passes INPUT_PWD_6. Stages that act at six digits
			// reset it to INITIALIZE before the next press.
			if (mInputState <= INPUT_PWD_6) {
				mPasswordBuffer.append(key);
				mInputState++;

				setPressedKeyEcho(mInputState, true);
				updateStage();
			}
			break;

		// Cancel empties the entry but keeps the current stage. The posted clear also blocks
		// backspace for 300 ms.
		case KEY_CANCEL:
			clearInput();
			changeInputFocus(0);
			mInputState = INITIALIZE;
			mPasswordBuffer.setLength(0);

			postClearRunnable();
			break;

		// Ignored while a clear is pending. Otherwise one digit is removed: from state 2 with
		// buffer 123 the result is state 1, buffer 12, with boxes 0 and 1 framed. From state 0 the
		// state drops to INITIALIZE and every box is cleared.
		case KEY_BACKSPACE:
		    if (mClearRunnable == null) {
		    	int remaining = mPasswordBuffer.length();
				if (remaining > 0) {
					mPasswordBuffer.deleteCharAt(remaining - 1);
					
					if (INITIALIZE == mInputState) {

					} else {
						mInputState--;
						if (mInputState == INITIALIZE)
						{
							changeInputFocus(0);
						}
						setPressedKeyEcho(mInputState, false);

					}
					updateStage();
				}
			}
			break;
		default:
			break;
		}
	}
public void show()
{
	dlg.show();
}

/**
 * Runs after a successful CHECK_PASSWORD entry; its body is empty here.
 */
public void GotoImportPage()
{
	
}
}
