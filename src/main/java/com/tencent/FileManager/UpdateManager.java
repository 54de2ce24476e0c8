/*
 * Keeps one shared instance that records the installed version code, shows an update prompt and
 * starts the update itself. showUpdate stores the URL, the message and the force flag, then posts
 * a message to mHandler, which builds or reuses an AlertDialog on the handler's thread. The OK
 * button calls updateNow with the URL stored in AppSetting. updateNow either opens the URL in a
 * viewer or sends an update-check request whose callbacks only show toasts. In force mode, both
 * cancelling and the negative button end the process. init must run before anything else, because
 * every later path uses mContext.
 */
package com.tencent.FileManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.LyFileManager.R;

import java.io.File;

public class UpdateManager
{
    /**
     * Message codes that mHandler switches on; MSG_INSTALL_UPDATE expects msg.obj to hold the file
     * path as a String.
     */
    private static final int MSG_INSTALL_UPDATE = 0x01;
    private static final int MSG_SHOWUPDATE_DIALOG = 0x02;
    private static final int MSG_SHOWPROGRESS_DIALOG = 0x03;
    private static final int MSG_UPDATE_PROGRESS = 0x04;
    
    /**
     * installUpdateFile sets INSTALL_WAIT when the non-market install setting is off; the install
     * intent is started either way.
     */
    private static final int INSTALL_NORMAL = 0x00;
    private static final int INSTALL_WAIT = 0x01;
    private int installState = INSTALL_NORMAL;
    
    private Context mContext;
    private String  updateUrl;
    private String  update_msg;
    /**
     * When true, the dialog's negative button is labelled with the exit string, and both that
     * button and a cancel end the process.
     */
    private boolean isForceUpdate;
   
    private static final int MAX_PROGRESS = 100;
    
    /**
     * Values stored through AppSetting.setUpdateType; init resets the stored value to UPDATE_NOT
     * after the app's version code goes up.
     */
    public class UpdateType
    {
        public static final int UPDATE_OPTION = 1;
        public static final int UPDATE_FORCE = 2;
        public static final int UPDATE_NOT = 3;
    }
    
    /**
     * Kept between show requests so that a dialog already on screen is reused rather than stacked
     * under a second one.
     */
    AlertDialog updateDialog;

    /**
     * Created lazily by sharedUpdateManager; the private constructor leaves every field unset
     * until init and showUpdate fill them.
     */
    private static UpdateManager mInstance;
    
    private UpdateManager()
    {
        
    }
    
    /**
     * Compares the version code stored in AppSetting with the installed package's versionCode.
     * Example: stored 5 and installed 6 stores 6 and clears the update type to UPDATE_NOT, while
     * stored 6 and installed 6 changes nothing. If the package lookup fails, newVersionCode stays
     * 0, so nothing is stored unless the stored code is negative.
     */
    public  void init(Context c)
    {
        mContext = c;
        
        int currentCode = AppSetting.getInstance().getVersionCode();
        int newVersionCode = 0;
        try
        {
            newVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        if(currentCode < newVersionCode)
        {
            AppSetting.getInstance().setVersionCode(newVersionCode);
            AppSetting.getInstance().setUpdateType(UpdateType.UPDATE_NOT);
        }
    }
    
    /**
     * Returns true only when the secure setting reads exactly 1; any other value or a missing
     * setting gives false.
     */
    private boolean canInstallNonMarketApp()
    {


        try
        {
          int state = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
          if(1==state){
        	  return true;
          }
        }
        catch(Settings.SettingNotFoundException snfe)
        {
        }
        return false;
        
    }
    
    /**
     * Hands the file to whichever activity handles ACTION_VIEW for the APK MIME type; a null or
     * missing file is ignored without any feedback.
     */
    private void installFile(File file)
    {
        if (file != null && file.exists())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
        return;
    }

    public static UpdateManager sharedUpdateManager()
    {
        if (mInstance == null)
            mInstance = new UpdateManager();

         return mInstance;
    }

    /**
     * The permission check only changes installState; it never stops the install intent from being
     * sent.
     */
    public void installUpdateFile(File file)
    {
       
        if (!canInstallNonMarketApp())
        {
            installState = INSTALL_WAIT;

        }

        installFile(file);
        
    }
    
    /**
     * Posting the message instead of building the dialog here lets callers on any thread trigger
     * it, because the dialog is made on mHandler's thread. A null or empty message is replaced by
     * a fixed default text.
     */
    public void showUpdate(String updateUrl, String update_msg, boolean isForceUpdate)
    {
        this.updateUrl = updateUrl;
        if (update_msg != null && !"".equals(update_msg))
        {
            this.update_msg = update_msg;
        }
        else
        {
            this.update_msg = "应用程序有更新!";
        }
        this.isForceUpdate = isForceUpdate;
        Message msg = mHandler.obtainMessage(MSG_SHOWUPDATE_DIALOG);
        mHandler.sendMessage(msg);
    }
    
    public void updateNow(String url)
    {
        if(url!=null&&!"".equals(url)&&url.startsWith("http://"))
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
           // Overwrites the URL that showUpdate stored.
           updateUrl = url;
            intent.setData(Uri.parse(updateUrl));
            mContext.startActivity(intent);
        }
        else
        {
            // Each callback only shows a toast. runOnUiThread is used so the toast is made on the
            // UI thread whichever thread the callback runs on, which needs
            // FileCategoryFragment.act and ct to be set already.
            CheckUpdateNc cun = new CheckUpdateNc();
            PostDataCmd pdc = new PostDataCmd(new PostDataCmdListener()
            {
                
                @Override
                public void onPostOk(NetControl nc)
                {
                    FileCategoryFragment.act.runOnUiThread(new Runnable()
                    {
                        
                       @Override
                       public void run()
                       {                          
                           Toast.makeText(FileCategoryFragment.ct, "请求成功。", Toast.LENGTH_SHORT).show();                     
                       }
                    });
                }
                
                // A response with no new data gets the same retry-style failure toast, not an "up
                // to date" message.
                @Override
                public void onPostHasNoNewData(NetControl nc)
                {
                    FileCategoryFragment.act.runOnUiThread(new Runnable()
                    {
                       
                       @Override
                       public void run()
                       {                          
                           Toast.makeText(FileCategoryFragment.ct, "请求失败，请重试！", Toast.LENGTH_SHORT).show();                     
                       }
                    });
                }
                
                @Override
                public void onPostError(NetControl nc)
                {
                    FileCategoryFragment.act.runOnUiThread(new Runnable()
                    {
                        
                      @Override
                      public void run()
                      {                          
                          Toast.makeText(FileCategoryFragment.ct, "网络连接失败，请检查网络！", Toast.LENGTH_SHORT).show();                     
                      }
                   });
                    
                }
            }, cun);
            pdc.excute();
        }
    }
    
    /**
     * A Handler created without a Looper argument binds to the thread that builds the singleton,
     * so the first sharedUpdateManager caller must be on a Looper thread, normally the UI thread.
     */
    private Handler mHandler = new Handler()
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SHOWPROGRESS_DIALOG:

                    break;
                case MSG_SHOWUPDATE_DIALOG:
                    // A new dialog is built only when none exists or the last one is hidden, so
                    // changes to the message and force flag take effect. A dialog that is already
                    // showing keeps its old text.
                    if (updateDialog == null || !updateDialog.isShowing())
                    {
                        TextView view = new TextView(mContext);
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        view.setText(update_msg);
                        view.setPadding(5, 5, 10, 10);
                        view.setGravity(Gravity.CENTER_VERTICAL);
                      


                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setTitle("乐用文件管理有更新了！");
                        builder.setView(view);

                        // In optional mode a cancel just closes the dialog; in force mode it ends
                        // the process.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (isForceUpdate)
                                {
                                    System.exit(0);
                                }

                            }

                        });
                       
                        builder.setPositiveButton(R.string.update_dialog_ok,
                                new android.content.DialogInterface.OnClickListener()
                                    {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {
                                            // Reads the URL from AppSetting, not the updateUrl
                                            // field that showUpdate set.
                                            sharedUpdateManager().updateNow(AppSetting.getInstance().getUpdateUrl());
                                        }

                                    });
                        
                        builder.setNegativeButton(
                                isForceUpdate ? R.string.update_dialog_exit
                                        : R.string.update_dialog_cancel,
                                new android.content.DialogInterface.OnClickListener()
                                    {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {
                                            if (isForceUpdate)
                                            {
                                                System.exit(0);
                                            }
                                        }

                                    });
                        updateDialog = builder.create();

                    }
                    // Applied on every request, including to a reused dialog, so a tap outside
                    // never closes it.
                    updateDialog.setCanceledOnTouchOutside(false);
                    if (!updateDialog.isShowing())
                        updateDialog.show();
                    break;
                // msg.obj must be a non-null String, because new File(null) throws a
                // NullPointerException.
                case MSG_INSTALL_UPDATE:
                    String path = (String)msg.obj;
                    installUpdateFile(new File(path));
                    break;
            }
        }
        
    };
}
