package com.i;

import android.app.ProgressDialog;
import android.content.Context;

public class Progress
{
    /**
     * Only one dialog is held; 显示 closes the one before it, so 隐藏 closes the one on screen.
     */
    private static ProgressDialog mProgressDialog=null;

    public static void 显示(Context context, String message, boolean cancelable)
    {
        隐藏();
        mProgressDialog=new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
    }

    public static void 隐藏()
    {
        if(mProgressDialog!=null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
        mProgressDialog=null;
    }
}
