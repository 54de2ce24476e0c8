/*
 * Extends ListView and, in every constructor, uses reflection on AbsListView's private fast-scroll
 * helper to change how it looks. It replaces the thumb image with an app drawable, resizes the
 * thumb to a shared static size, and clears the track drawable. The size comes from static fields
 * that setFastScrollerSize changes, so a new size affects only lists built afterwards. The caught
 * reflection exceptions are printed and otherwise ignored.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.tencent.LyFileManager.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class ListViewBase extends ListView {
    /**
     * These sizes are shared by all instances and default to 72 by 72. initFastScrollBar alone
     * reads them, so setFastScrollerSize must run before a list is built for the new size to
     * apply.
     */
    private static int mFastScrollerWidth = 72;
    private static int mFastScrollerHeight = 72;

    protected Context mContext;
    public static void setFastScrollerSize(int width, int height)
    {
        mFastScrollerWidth = width;
        mFastScrollerHeight = height;
    }

    public ListViewBase(Context context) {
        super(context);
        mContext = context;
        initFastScrollBar();
    }

    public ListViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initFastScrollBar();
    }

    public ListViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initFastScrollBar();
    }
    
    /** 初始化快速查找滚动条
     ***/
    public void initFastScrollBar()
    { 
        // Each step looks up a field by name on the platform's private class. If a name is absent,
        // NoSuchFieldException stops the sequence at that step, and any fields already replaced
        // keep their new values.
        try{
            Field fastScroll = AbsListView.class
                    .getDeclaredField("mFastScroller");
            fastScroll.setAccessible(true);
            Object scroller = fastScroll.get(this);
            
            // When the list has no scroller yet, a local one is built through a (Context,
            // ListViewBase) constructor so the steps below have an object to set fields on.
            if(null == scroller){
                 Constructor constructor = fastScroll.getType()
                         .getConstructor(Context.class, ListViewBase.class);
                 constructor.setAccessible(true);
                 scroller = constructor.newInstance(mContext, this);
             }
        
            Field mThumbDrawable = fastScroll.getType()
                    .getDeclaredField("mThumbDrawable");
            mThumbDrawable.setAccessible(true);
            Drawable drawable = (Drawable) mThumbDrawable.get(scroller);
            mThumbDrawable.set(scroller, mContext
                    .getResources().getDrawable(R.drawable.fast_scroller_pic));
            Field mThumbWidth = fastScroll.getType().getDeclaredField(
                    "mThumbW");
            mThumbWidth.setAccessible(true);
            // mThumbW and mThumbH receive the static width and height exactly as given.
            mThumbWidth.set(scroller, mFastScrollerWidth);
            Field mThumbHeight = fastScroll.getType().getDeclaredField(
                    "mThumbH");
            mThumbHeight.setAccessible(true);
            mThumbHeight.set(scroller, mFastScrollerHeight);
            Field mTrackDrawable = fastScroll.getType().getDeclaredField(
                    "mTrackDrawable");
            mTrackDrawable.setAccessible(true);
            // The track is cleared last, after the thumb fields, so a failure at any earlier step
            // leaves the track drawable untouched.
            mTrackDrawable.set(scroller, null);  
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * All touch handling, including fast-scroll dragging, is left to ListView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
    }
}
