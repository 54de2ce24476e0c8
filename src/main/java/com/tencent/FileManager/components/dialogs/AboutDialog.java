/*
 * Builds an about dialog without showing it. show inflates a layout, fills its text views with the
 * version, contact lines and two HTML link strings, and wraps the result in an AlertDialog that
 * has a single dismiss button. The caller must call show() on the returned Dialog.
 */
package com.tencent.FileManager.components.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tencent.LyFileManager.R;

public class AboutDialog {

	/**
	 * The constructor is package-private; callers use the static show method.
	 */
	AboutDialog(){}
	
    public static Dialog show(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.checkstate_about, null);
        context.getResources();

        TextView aboutview = (TextView) view.findViewById(R.id.app_aboutview);
        aboutview.setText("乐用文件管理1.2" + "\n\n用户QQ群：12345678");

        TextView aboutview4 = (TextView) view.findViewById(R.id.app_aboutview4);
        aboutview4.setText(Html.fromHtml("官方微博："));
        TextView aboutview5 = (TextView) view.findViewById(R.id.app_aboutview5);
        aboutview5.setText(R.string.weibo_html);
        // LinkMovementMethod lets taps on links in the HTML string resource open them; without it
        // the link text would not respond to taps.
        aboutview5.setMovementMethod(LinkMovementMethod.getInstance());

        TextView aboutview6 = (TextView) view.findViewById(R.id.app_aboutview6);
        aboutview6.setText("客服电话：000-00000000");

        TextView aboutview1 = (TextView) view.findViewById(R.id.app_aboutview1);
        aboutview1.setText(Html.fromHtml("官方网站："));
        TextView aboutview2 = (TextView) view.findViewById(R.id.app_aboutview2);
        aboutview2.setText(R.string.website_html);
        aboutview2.setMovementMethod(LinkMovementMethod.getInstance());

        TextView aboutview3 = (TextView) view.findViewById(R.id.app_aboutview3);
        aboutview3.setText("\n2012 Example Soft 版权所有");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.about);
        builder.setView(view);
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(R.string.confirm, null);
        // The dialog is created but not shown, despite the method's name.
        return builder.create();
    }

}
