package com.i;

import android.app.ProgressDialog;
import android.content.Context;

public class Progress
{
    /**
     * Only the latest dialog is held; each 显示 replaces it, so 隐藏 closes just that one.
     */
    private static ProgressDialog mProgressDialog=null;

    public static void 显示(Context context, String message, boolean cancelable)
    {
        mProgressDialog=new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
    }

    public static void 隐藏()
    {
        // A dialog the user cancelled stays referenced here.
        if(mProgressDialog!=null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
    }
}
