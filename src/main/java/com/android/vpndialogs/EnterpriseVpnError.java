/*
 * Shows an alert listing VPN profiles and their error texts, taken from a serializable map extra
 * keyed by profile name. Each resume builds a new dialog. Retry broadcasts a retry action to the
 * owner user and cancels; Cancel only cancels. Cancelling dismisses the dialog, and its dismiss
 * listener finishes the activity. Pausing removes that listener before cancelling, so the activity
 * stays open and the next resume shows the dialog again.
 */
package com.android.vpndialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.UserHandle;
import android.util.Log;

import java.util.HashMap;

public class EnterpriseVpnError extends Activity {

    private Context mContext;
    private String TAG = "EnterpriseVpnError";
    private final String VPN_RETRY_CALLBACK_ACTION = "com.samsung.android.mdm.VPN_RETRY_CALLBACK";
    private final String VPN_ERRORED_PROFILE_INFO = "vpn_error_profile_info";
    private HashMap<String,String> mProfileErroredMsg;
    private final boolean DBG = Debug.isProductShip() != 1;

    private String title = null;
    private String message = null;
    private AlertDialog.Builder builder = null;
    private AlertDialog mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (DBG)
            Log.i(TAG, "onCreate()");
    }

    protected void onResume()
    {
        super.onResume();

        if (DBG)
            Log.i(TAG, "onResume()");

        // String lookups and the retry broadcast use the application context.
        mContext = getApplicationContext();
        setContentView(R.layout.vpn_error);
        // The extra must be present, because getErrorMessage iterates over this map.
        mProfileErroredMsg = (HashMap)(getIntent().getSerializableExtra(VPN_ERRORED_PROFILE_INFO));
        showErrorDialog();
    }

    public void showErrorDialog()
    {
        if (DBG)
            Log.i(TAG, "showErrorDialog()");

        title = mContext.getString(R.string.vpn_error_title);
        message = mContext.getString(R.string.vpn_error_message);
        Log.i(TAG,"show error message : "+message);
        Log.i(TAG,"show error error : "+getErrorMessage());

        // The dialog body is the generic message, a blank line, then the per-profile text from
        // getErrorMessage.
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title).
                setIconAttribute(android.R.attr.alertDialogIcon).
                setMessage(message+"\n\n"+getErrorMessage()+"\n").
                setPositiveButton(R.string.vpn_error_retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Log.i(TAG,"try to reconnect vpn");
                            Intent intent = new Intent();
                            intent.setAction(VPN_RETRY_CALLBACK_ACTION);
                            // The broadcast goes to the owner user, whichever user runs this
                            // activity.
                            mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
                            if(mDialog != null){
                                // Cancelling also dismisses the dialog, so the dismiss listener
                                // finishes the activity.
                                mDialog.cancel();
                            }
                        }
                }).setNegativeButton(R.string.vpn_error_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            if (mDialog != null)
                                mDialog.cancel();
                        }
                    }
                );
        mDialog = builder.create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                finish();
            }
        });

        mDialog.show();
    }

    /**
     * Joins one "Profile : name" and "Error : text" block per entry, with a blank line between
     * blocks, in the map's iteration order. An empty map returns null.
     */
    public String getErrorMessage()
    {
        if (DBG)
            Log.i(TAG, "getErrorMessage()");

        String errorMsgTemp = null;
        for (String elementSession : mProfileErroredMsg.keySet())
        {
            String value = mProfileErroredMsg.get(elementSession);
            // A null value or the literal "No Error" is replaced with the generic error string.
            if(value==null || value.equals("No Error")){
                value = mContext.getString(R.string.vpn_error_string);
            }
            if(errorMsgTemp == null){
                errorMsgTemp = "Profile : " + elementSession+"\nError : "+value;
            }else{
                errorMsgTemp += "\n\nProfile : " + elementSession+"\nError : "+value;
            }
        }

        return errorMsgTemp;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (DBG)
            Log.i(TAG, "onPause()");

        // Clearing the listener before cancel keeps the activity from finishing on pause; onResume
        // then builds a fresh dialog.
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.cancel();
            mDialog = null;
        }
    }

}
