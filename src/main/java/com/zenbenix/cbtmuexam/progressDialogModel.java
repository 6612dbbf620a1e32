/*
 * Holds at most one app-wide progress dialog in a static field, so a screen can show it and any
 * later callback can close it without holding a reference. show builds a non-cancelable dialog,
 * and hide dismisses it and clears the field.
 */
package com.zenbenix.cbtmuexam;

import android.app.ProgressDialog;
import android.content.Context;

public class progressDialogModel {

    static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context){
        // a dialog still shown is closed first: once replaced, nothing could close it
        hideProgressDialog();
        progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        progressDialog.setMessage(context.getString(R.string.siapkan_data));
        progressDialog.setCancelable(false);
        progressDialog.setTitle(context.getString(R.string.please_wait));
        progressDialog.show();
    }

    public static void hideProgressDialog(){
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
