/*
 * Dialog for creating a safe box password. TextWatchers copy the two EditTexts into string fields.
 * The sure button requires both fields to be present, exactly six characters long and equal, then
 * calls SafeBoxHandle.CreateSafeBox and opens an OpenSafeBoxDialog whose doSomething continues to
 * GotoImportPage. Separately, a six-box keypad state machine, made of mInputCategory and
 * mInputState (the index of the last typed digit), drives the check, set, confirm and reset flows
 * against PasswordManager through updateStage, changeInputFocus and setPressedKeyEcho.
 */
package com.tencent.FileManager.components.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.PasswordManager;
import com.tencent.FileManager.SafeBoxHandle;
import com.tencent.FileManager.components.KeyboardView;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.wifftp.gui.CustomDialog;
import com.tencent.LyFileManager.R;

public class CreateSafeBoxDialog {
	EditText inputpassword;
	String strinputpassword;
	EditText surepassword;
	String strsurepassword;
	Context ct;
	FileCategoryFragment act;
	Button sure;
	Button cancel;
	CustomDialog dlg;
	
	private TextView mMessageText;
	
	/**
	 * Delay in milliseconds before ClearRunnable blanks the digit boxes after a wrong or finished
	 * entry.
	 */
	private static final int WRONG_PWD_CLEAR_TIMEOUT = 300;
	
	/**
	 * Indexes into mPassword; mInputState equals INPUT_PWD_6 (5) once six digits are typed.
	 */
	private static final int INPUT_PWD_1 = 0;
	private static final int INPUT_PWD_2 = 1;
	private static final int INPUT_PWD_3 = 2;
	private static final int INPUT_PWD_4 = 3;
	private static final int INPUT_PWD_5 = 4;
	private static final int INPUT_PWD_6 = 5;
	
	private static final String PWD_ECHO = "*";
	
	/**
	 * Values for mInputCategory; INITIALIZE (-1) is also used as the mInputState meaning that no
	 * digit has been typed yet.
	 */
	private static final int INITIALIZE      = -1;
	private static final int CHECK_PASSWORD  = 1;//验证密码
	private static final int SET_PASSWORD    = 2;//设置密码
	private static final int NEED_TO_CONFIRM = 3;//密码确认
	private static final int CONFIRM         = 4;//开始密码判别
	private static final int CONFIRM_WRONG   = 5;
	private static final int RESET_PWD_CHECK = 6;
	private static final int INVALID = 0;
	
	

	private static final float TESTSIZE = 21.0f;
	private static final int PWD_TEXT_INPUT = 0xFF4D4D4D;
	private static final int PWD_TEXT_INPUTED = 0xFF8C8C8C;
	private static final int PWD_TEXT_WRONG = 0xFFCE1818;
	private static final int PWD_TEXT_OVEW = 0xFF888888;

	private TextView[] mPassword;
	private KeyboardView mKeyboard;
	private StringBuilder mPasswordBuffer = new StringBuilder();
	/**
	 * Index of the last typed digit, or -1 when none has been typed.
	 */
	private int mInputState = INITIALIZE;
	/**
	 * The first entry, kept so the confirm stage can compare the second entry against it.
	 */
	private String mLastPassword;
	private int mInputCategory = INVALID;
	
	private boolean mResetPwd = false;
	private boolean mFromResume = false;
	
	/**
	 * Non-null while a clear is pending, which stops postClearRunnable from queuing a second one.
	 */
	private Runnable mClearRunnable;

	public CreateSafeBoxDialog(FileCategoryFragment act,Context c)
	{
		this.act = act;
		this.ct = c;
		dlg = new CustomDialog(ct);
	    dlg.setContentView(R.layout.createsafebox_dialog);
	    
	    setupViews();
	    
	    // The state is the buffer length minus one: an empty buffer gives -1 (INITIALIZE), and
	    // three buffered digits give 2.
	    if (mPasswordBuffer != null && mPasswordBuffer.length() >= 0) {
			mInputState = mPasswordBuffer.length() - 1;
		}
	    
	    // When mFromResume is true, initialize keeps the current mInputState instead of resetting
	    // it.
	    mFromResume = true;
	}
	
	private void initialize()
	{
		// State 1 sets a new password, 2 checks the existing one, and 3 checks the old one before
		// setting a new one; any other value gives INVALID, which updateStage ignores.
		int stateForOpen=act.getPasswordDialogState();
		BitmapDrawable focused_bg = null;
		Bitmap pwd_input_bg = BitmapFactory.decodeResource(ct.getResources(), R.drawable.pwd_input);
		focused_bg = new BitmapDrawable(pwd_input_bg);
		switch (stateForOpen) 
		{
        case 1:
			mMessageText.setTextColor(PWD_TEXT_OVEW);
			mMessageText.setText(R.string.pwd_typed);
			mInputCategory = SET_PASSWORD;
			if (!mFromResume) 
			{
				mInputState = INITIALIZE;
			}
			updateStage();
			break;
        case 2:
			mMessageText.setTextColor(PWD_TEXT_OVEW);
			mMessageText.setText(R.string.pwd_typed);
			mInputCategory = CHECK_PASSWORD;
			if (!mFromResume) {
				mInputState = INITIALIZE;
			}
			updateStage();
			break;
        case 3:
			mMessageText.setTextColor(PWD_TEXT_OVEW);
			mMessageText.setText(R.string.input_old_pwd);
			mResetPwd = true;
			mInputCategory = RESET_PWD_CHECK;
			if (!mFromResume) {
				mInputState = INITIALIZE;
			}
			updateStage();
			break;
		default:
			mFromResume = false;
			mInputCategory = INVALID;
			mInputState = INITIALIZE;
			updateStage();
			break;
		}

	}

	private void setupViews()
	{
		inputpassword =(EditText)dlg.findViewById(R.id.createsafebox_inputpassword);
		surepassword=(EditText)dlg.findViewById(R.id.createsafebox_surepassword);
		sure=(Button)dlg.findViewById(R.id.createsafebox_sure);
		cancel=(Button)dlg.findViewById(R.id.createsafebox_cancel);
		inputpassword.addTextChangedListener(inputpasswordWatcher);
		surepassword.addTextChangedListener(surepasswordWatcher);
		
		sure.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each field stays null until its watcher first fires; a field typed into and then
				// emptied holds "" and is caught by the length check instead.
				if(strinputpassword==null)
				{
					Toast.makeText(ct, "请输入密码！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(strsurepassword==null)
				{
					Toast.makeText(ct, "请确认密码！", Toast.LENGTH_SHORT).show();
					return;
				}
				// Only the length is checked here, not whether the characters are digits.
				if((strinputpassword.length()!=6)||(strsurepassword.length()!=6))
				{
					Toast.makeText(ct, "密码不能少于6位数字！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(strinputpassword.equals(strsurepassword))
				{
					// Both branches open the same kind of follow-up dialog leading to
					// GotoImportPage; they differ only in the boolean passed, false when
					// CreateSafeBox succeeds and true when it returns false.
					if(SafeBoxHandle.getInstance().CreateSafeBox(strsurepassword))
					{						
						OpenSafeBoxDialog openDialog=new OpenSafeBoxDialog(ct,false)
						{
							public void doSomething()
							{
								super.doSomething();
								CreateSafeBoxDialog.this.GotoImportPage();
							}
						};
						openDialog.show();
						// hide rather than dismiss, so show() can display the same dialog again.
						dlg.hide();
					}
					else
					{
						OpenSafeBoxDialog openDialog=new OpenSafeBoxDialog(ct,true)
						{
							public void doSomething()
							{
								super.doSomething();
								CreateSafeBoxDialog.this.GotoImportPage();
							}
						};
						openDialog.show();
						dlg.hide();						
					}
				}
				else
				{
					Toast.makeText(ct, "两次输入的密码不相同！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				dlg.hide();		
			}});
	}
	public void GotoImportPage()
	{
		
	}
	public void show()
	{
		dlg.show();
	}
	
	private void postClearRunnable() {
		// At most one clear is pending at a time; clearInput nulls the field so a new one can be
		// posted.
		if (mClearRunnable == null) {
			mClearRunnable = new ClearRunnable();
			mKeyboard.postDelayed(mClearRunnable, WRONG_PWD_CLEAR_TIMEOUT);
		}
	}
	
	private class ClearRunnable implements Runnable {
		
		@Override
		public void run() {
			clearInput();
		};
	};

	public void clearInput() {
		// Cancels a pending clear so it cannot wipe digits typed after it ran.
		if (mClearRunnable != null) {
			mKeyboard.removeCallbacks(mClearRunnable);
			mClearRunnable = null;
		}
		for (int i = 0; i < mPassword.length; i++) {
			mPassword[i].setText("");
		}
	}
	
	/**
	 * Advances the keypad state machine; most stages act only when the sixth digit is in, and
	 * several re-enter this method after changing the category.
	 */
	private void updateStage() {
		
		BitmapDrawable focused_bg = null;
		BitmapDrawable erro_bg = null;
		Bitmap pwd_input_bg = BitmapFactory.decodeResource(ct.getResources(), R.drawable.pwd_input);
		focused_bg = new BitmapDrawable(pwd_input_bg);
		Bitmap pwd_erro_bg = BitmapFactory.decodeResource(ct.getResources(), R.drawable.pwd_error);
		erro_bg = new BitmapDrawable(pwd_erro_bg);
		switch (mInputCategory) {
		case CHECK_PASSWORD:
			if (mInputState == INPUT_PWD_6) {
				PasswordManager manager = DataManager.getInstance().getPwdManager();
				String realPwd = manager.getPassword();
				if (mPasswordBuffer.toString().equals(realPwd)) {
					// A null second argument signals that a check passed, with no new password
					// attached.
					manager.onResult(PasswordManager.RESULT_OK, null);
					dlg.hide();
				} else {
					mMessageText.setTextColor(PWD_TEXT_WRONG);
					mMessageText.setText(R.string.pwd_check_faied);
					// The state and buffer reset at once, but the boxes are blanked only 300 ms
					// later, so the wrong entry stays visible briefly.
					mInputState = INITIALIZE;
					changeInputFocus(INPUT_PWD_1);
					mPasswordBuffer.setLength(0);
					postClearRunnable();
				}
			}
			break;
		case RESET_PWD_CHECK:
			if (mInputState == INPUT_PWD_6) {
				PasswordManager manager = DataManager.getInstance().getPwdManager();
				String realPwd = manager.getPassword();
				if (mPasswordBuffer.toString().equals(realPwd)) {
					mMessageText.setTextColor(PWD_TEXT_OVEW);
					mMessageText.setText(R.string.input_new_pwd);
					// A correct old password switches to SET_PASSWORD, so the next six digits
					// become the new password.
					mInputCategory = SET_PASSWORD;
					mInputState = INITIALIZE;
					changeInputFocus(INPUT_PWD_1);
					mPasswordBuffer.setLength(0);
					postClearRunnable();
				} else {
					mMessageText.setTextColor(PWD_TEXT_WRONG);
					mMessageText.setText(R.string.pwd_check_faied);
					mInputState = INITIALIZE;
					changeInputFocus(INPUT_PWD_1);
					mPasswordBuffer.setLength(0);
					postClearRunnable();
				}
			}
			break;
		case SET_PASSWORD:
			// 提示用户再次输入密码
			if (mInputState == INPUT_PWD_6) {
				// The recursive call runs NEED_TO_CONFIRM with mInputState at INITIALIZE, which
				// saves this entry into mLastPassword and empties the buffer.
				mInputCategory = NEED_TO_CONFIRM;
				mInputState = INITIALIZE;
				changeInputFocus(INPUT_PWD_1);
				updateStage();
				postClearRunnable();
			}
			break;
		case NEED_TO_CONFIRM:
			mMessageText.setTextColor(PWD_TEXT_OVEW);
			if (!mResetPwd) {
				mMessageText.setText(R.string.pwd_typed_again);
			} else {
				mMessageText.setText(R.string.confirm_new_pwd);
			}
			if (mInputState == INITIALIZE) {
				changeInputFocus(INPUT_PWD_1);
				// Order matters here: the first entry must be copied before the buffer is cleared.
				mLastPassword = mPasswordBuffer.toString();
				mPasswordBuffer.setLength(0);
			}
			if (mInputState == INPUT_PWD_6) {
				mInputState = INITIALIZE;
				changeInputFocus(INPUT_PWD_1);
				// The second entry is compared against the saved first; a match goes to CONFIRM
				// and a mismatch to CONFIRM_WRONG.
				if (mPasswordBuffer.toString().equals(mLastPassword)) {
					mInputCategory = CONFIRM;
					updateStage();
				} else {
					mInputCategory = CONFIRM_WRONG;
					updateStage();
				}
			}
			break;
		case CONFIRM:
			// The buffer still holds the confirmed second entry, because NEED_TO_CONFIRM does not
			// clear it before recursing.
			DataManager.getInstance().getPwdManager()
					.onResult(PasswordManager.RESULT_OK, mPasswordBuffer.toString());
			dlg.hide();
			break;
		case CONFIRM_WRONG:
			mMessageText.setTextColor(PWD_TEXT_WRONG);
			mMessageText.setText(R.string.pwd_confirm_faied);
			mPasswordBuffer.setLength(0);
			// Restarts from the first entry; the recursive updateStage does nothing because
			// mInputState is INITIALIZE.
			mInputCategory = SET_PASSWORD;
			mInputState = INITIALIZE;
			changeInputFocus(INPUT_PWD_1);
			updateStage();
			postClearRunnable();
			break;
		case INVALID :
			break;
		}
	}
	/**
	 * Highlights the box at index state and gives every other box the default frame; an index
	 * outside 0–5 leaves every box in the default frame.
	 */
	private void changeInputFocus(int state) {
		BitmapDrawable focused_bg = null;
		BitmapDrawable default_bg = null;
		Bitmap pwd_input_bg = BitmapFactory.decodeResource(ct.getResources(), R.drawable.pwd_frame_active);
		Bitmap pwd_frame_bg = BitmapFactory.decodeResource(ct.getResources(), R.drawable.pwd_frame_default);
		focused_bg = new BitmapDrawable(pwd_input_bg);
		default_bg = new BitmapDrawable(pwd_frame_bg);
		for (int i = 0; i < mPassword.length; i++) {
			// Fixing each box to its current size keeps the background swap from resizing it.
			mPassword[i].setWidth(mPassword[i].getWidth());
			mPassword[i].setHeight(mPassword[i].getHeight());
			if (i == state) {
				mPassword[i].setBackgroundDrawable(focused_bg);
			} else {
				mPassword[i].setBackgroundDrawable(default_bg);
			}
		}
	}
	private Handler mHandler = new Handler();
	private Runnable mChangeToEcho = new Runnable() {
		
		@Override
		public void run() {
			// The guard avoids indexing with -1; otherwise the digit just shown is replaced by the
			// echo mark.
			if (mInputState != INITIALIZE) {
				mPassword[mInputState].setText(PWD_ECHO);
			}
		}
	};

	/**
	 * Blanks every box, then shows the echo mark in boxes before state. Box state shows the last
	 * typed character for 500 ms if isTyped, otherwise the mark. Focus moves to the next box and
	 * wraps, so state 5 moves focus to box 0.
	 */
	private void setPressedKeyEcho(int state, boolean isTyped) {
		clearInput();
		for (int i = 0; i < mPassword.length; i++) {
			if (i > state) {
				break;
			}
			if (i == state) {
				mPassword[i].setTextColor(PWD_TEXT_INPUT);
				changeInputFocus((state + 1) % mPassword.length);
				if (isTyped) {
					mPassword[i].setText(mPasswordBuffer.toString().substring(
							mPasswordBuffer.length() - 1));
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
	private TextWatcher inputpasswordWatcher=new TextWatcher(){

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {	
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) 
		{	
			// Copies the whole field text on each change; sure reads this copy.
			strinputpassword=inputpassword.getText().toString();
		}	
	};
	private TextWatcher surepasswordWatcher=new TextWatcher(){

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {	
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) 
		{			
			strsurepassword=surepassword.getText().toString();
		}	
	};
}
