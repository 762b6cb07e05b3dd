/*
 * Shows a login dialog that cannot be cancelled, collects a proxy username and password for a VPN
 * profile, and hands them, with a Base64 form of "username:password", to the VPN policy system
 * service. onCreate reads the thread id and profile name from the launching intent, builds the
 * dialog and wires its buttons. Connect locks the form and calls finishSendingResponse, which tags
 * the answer with those ids and a result action. The service replies through a callback: success
 * marks the transaction done and closes everything, and failure reopens the form. onStop reports
 * result -2 whenever no success was recorded.
 */
package com.android.vpndialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.enterprise.knox.vpn.CredentialStatusCallback;
import com.sec.enterprise.knox.vpn.IKnoxVpnPolicy;

import java.io.UnsupportedEncodingException;

public class KnoxVpnProxyLoginActivity extends Activity {

	
	 /**
	  * Cached binder proxy, filled lazily by getKnoxVpnPolicyInstance and left null if the service
	  * lookup finds nothing or throws.
	  */
	 private IKnoxVpnPolicy knoxVpnPolicy = null;
	 TextView detailMsg;
	 TextView errMsg;
	 TextView failMsg;
	 Button btnConnect;
	 Button btnCancel;
	 Button btnConnecting;
	 Button btnOk;
	 ProgressBar progressBar;
	 EditText txtUsername;
	 EditText txtPassword;
	 /**
	  * Set only by the service's success callback; onStop reads it to decide whether to send the
	  * -2 result.
	  */
	 boolean successfulTransaction = false;
	 Dialog login = null;
	 Bundle returnBundle = null;
	 
	 TextView proxyMessageView = null;
	 
	 /**
	  * Both are copied from the launching intent and put on every answer, so the service can match
	  * the reply to its request.
	  */
	 String threadId = null;
	 String profileName = null;
	 
		private IKnoxVpnPolicy getKnoxVpnPolicyInstance() {		
			if(knoxVpnPolicy == null) {
				// The lookup runs under this process's identity rather than an incoming caller's,
				// and the finally block restores the caller's identity even if the lookup throws.
				final long binderIdentity = Binder.clearCallingIdentity();
				try {
		    		IBinder ikvp = ServiceManager.getService("knox_vpn_policy");
		    		if(ikvp != null) {
		    			knoxVpnPolicy = IKnoxVpnPolicy.Stub.asInterface(ikvp);
		    		}
				}
				catch(Throwable t) {
					Log.e("KnoxVpnProxyLoginActivity", "Exception occured while trying to get the IKnoxVpnPolicy instance", t);
				} finally {
					Binder.restoreCallingIdentity(binderIdentity);
				}
				
	    	}
			// Can still be null when the service is not registered; callers then get a
			// NullPointerException, which their generic catch logs.
			return knoxVpnPolicy;
		}

		public KnoxVpnProxyLoginActivity() { 
		}		
		
		   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Together with the dialog settings below, outside touches close neither the activity
	        // nor the dialog, so only Connect, Cancel or Ok end it.
	        this.setFinishOnTouchOutside(false);
	        threadId = getIntent().getStringExtra("THREAD_ID");
	        profileName = getIntent().getStringExtra("PROFILE_NAME");
	        
	        login = new Dialog(this);
	        login.setCanceledOnTouchOutside(false);
	        login.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        login.setContentView(R.layout.login_dialog);
	        login.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode,
	                    KeyEvent event) {
	                // Returning true consumes the key, so Back never dismisses the dialog; key
	                // code 1001 is consumed the same way, and every other key gets default
	                // handling.
	                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	                    return true; // This is required to disable the back key..
	                }
	                if((keyCode == 1001)) {
	                	return true; // Also swallow key code 1001
	                }
	                else 
	                    return false;
	            }
	        });
	        detailMsg = login.findViewById(R.id.detailMsg);
	        errMsg = login.findViewById(R.id.errMsg);
	        failMsg = login.findViewById(R.id.failMsg);
			btnConnect = login.findViewById(R.id.btnConnect);
			btnCancel = login.findViewById(R.id.btnCancel);
			btnConnecting = login.findViewById(R.id.btnConnecting);
			btnOk = login.findViewById(R.id.btnOk);
			progressBar = login.findViewById(R.id.progressBar);
			txtUsername = login.findViewById(R.id.txtUsername);
			txtPassword = login.findViewById(R.id.txtPassword);
	
			btnConnect.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					// Locking the form before the call stops a second tap from sending another
					// answer; showInvalidInputPopup reverses exactly these changes.
					errMsg.setVisibility(View.GONE);			
					btnConnect.setVisibility(View.GONE);
					btnCancel.setVisibility(View.GONE);
					btnConnecting.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					txtUsername.setEnabled(false);
					txtPassword.setEnabled(false);
	
					Log.i("KnoxVpnProxyLoginActivity", "Button Connect pressed.");
					
					// Fields count as filled after trimming, but the untrimmed text is sent; for
					// example "  bob " passes the check and is returned with its spaces.
					if(txtUsername.getText().toString().trim().length() > 0 && txtPassword.getText().toString().trim().length() > 0){
						  // We have valid inputs here
						returnBundle = new Bundle();
						String usernameStr = txtUsername.getText().toString();
						String passwordStr = txtPassword.getText().toString();
						
						// Returning both userinput and base64 encoded value
						returnBundle.putString("username", usernameStr);
						returnBundle.putString("password", passwordStr);
						// Base64.DEFAULT wraps long output and ends it with a newline, so the
						// stored value carries that newline; for user "u" and password "p" the
						// encoded text is "u:p".
						returnBundle.putString("base64credentials", createBase64String(usernameStr +":"+passwordStr));
						
						Intent returnResponseIntent = new Intent();
						// Result 0 marks a submitted answer, while onStop sends -2 when the dialog
						// closes without success.
						returnResponseIntent.putExtra("RESULT", 0);
						returnResponseIntent.putExtra("RETURN_BUNDLE", returnBundle);
						
						// call IKnoxVpnPolicy with username and password
						finishSendingResponse(returnResponseIntent);
						Log.i("KnoxVpnProxyLoginActivity", "finishSendingResponse called credential present");
					}
					else{
						// When either field is blank, both strings stay empty, so the Base64 value
						// always encodes a lone colon, and only the blank field's key is put, so a
						// filled field's text is not returned.
						String usernameStr = "";
						String passwordStr = "";
						returnBundle = new Bundle();
						
						if(txtUsername.getText().toString().trim().length() <= 0){ 
							returnBundle.putString("username", usernameStr);
						}
							
						if(txtPassword.getText().toString().trim().length() <= 0) {
							returnBundle.putString("password", passwordStr);
						}
						
						// Returning both userinput and base64 encoded value
						returnBundle.putString("base64credentials", createBase64String(usernameStr +":"+passwordStr));
						
						Intent responseIntent = new Intent();
						responseIntent.putExtra("RESULT", 0);
						responseIntent.putExtra("RETURN_BUNDLE", returnBundle);
						
						finishSendingResponse(responseIntent);
						Log.i("KnoxVpnProxyLoginActivity", "finishSendingResponse called credential null");
					}
				}		
	
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel sends nothing itself; finishing leads to onStop, which reports -2
					// because no success was recorded.
					login.dismiss();
					finish();
				}
			});
			
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					login.dismiss();
					finish();
				}
			});
			
			login.show();
	    }
		
		public void onPause() {
			super.onPause();		
		}
	
		public void onStop() {
			super.onStop();
			Log.i("KnoxVpnProxyLoginActivity", "On Authentication Dialog Stop.");
			// Also runs when the activity is only hidden, so any stop before a success callback
			// sends -2, including after Cancel or Ok.
			if(!successfulTransaction){
				 Intent returnResponseIntent = new Intent();
				 returnResponseIntent.putExtra("RESULT", -2);
				 finishSendingErrorResponse(returnResponseIntent);
			}	
		}
	
		public void onDestroy() {
			super.onDestroy();	
		}	
		
		/**
		 * Returns null if UTF-8 is reported as unsupported, and that null is then stored in the
		 * bundle.
		 */
		private String createBase64String(String credentials) {
			String base64String = null;
	
			try {
				byte[] credentialsToBeEncoded = credentials.getBytes("UTF-8");
				base64String = Base64.encodeToString(credentialsToBeEncoded, Base64.DEFAULT);
			} catch (UnsupportedEncodingException e) {
				Log.e("KnoxVpnProxyLoginActivity", "UnsupportedEncodingException", e);
			}
	
			return base64String;
		}
	
    	private void finishSendingErrorResponse(Intent answer) {
        	Log.i("KnoxVpnProxyLoginActivity", "In finishSendingErrorResponse");
			answer.putExtra("THREAD_ID", threadId);
			answer.putExtra("PROFILE_NAME", profileName);
			answer.setAction("vpn.knoxvpn.proxy-authentication-result");
	    	try {
				// A null callback, because this result needs no reply from the service.
				getKnoxVpnPolicyInstance().returnUserCredetialsToService(answer, null);
			} catch (RemoteException e) {
				Log.e("KnoxVpnProxyLoginActivity", "RemoteException occured while trying to get the IKnoxVpnPolicy instance", e);
			} catch (Exception e1) {
				Log.e("KnoxVpnProxyLoginActivity", "Exception occured while trying to get the IKnoxVpnPolicy instance", e1);
			}
			 Log.i("KnoxVpnProxyLoginActivity", "finishSendingErrorResponse complete");
    	}
    	
    	
    	
    	private void finishSendingResponse(Intent answer) {
        	Log.i("KnoxVpnProxyLoginActivity", "In finishSendingResponse");
			answer.putExtra("THREAD_ID", threadId);
			answer.putExtra("PROFILE_NAME", profileName);
			answer.setAction("vpn.knoxvpn.proxy-authentication-result");
			try{
				CredentialStatusCallback callback = new CredentialStatusCallback() {
					public void onSuccess() {
						Log.i("KnoxVpnProxyLoginActivity", "In Dialog app: received success. Quitting.");
						
						// Must be set before finish(), because finishing triggers onStop, which
						// would otherwise also send -2.
						successfulTransaction = true; // Indicate that we have successfully completed our transaction
						
						// dismiss the dialog
						login.dismiss();
						
						//finish activity
						finish();						
					}

					public void onFail(int resultCode) {
						Log.i("KnoxVpnProxyLoginActivity", "In Dialog app: received on fail." + " Response:" + resultCode);
						
						// The failure reply may arrive off the main thread, so the view changes
						// are posted to the UI thread.
						runOnUiThread(new Runnable() {
			                public void run() {
			                	showInvalidInputPopup();
			                };
						});
					}
				};
				
    					getKnoxVpnPolicyInstance().returnUserCredetialsToService(answer, callback);
					
					
				}
				catch(RemoteException re){
					Log.e("KnoxVpnProxyLoginActivity", "RemoteException occured while trying to get the IKnoxVpnPolicy instance", re);
				}
				catch(Exception e){ 
					Log.e("KnoxVpnProxyLoginActivity", "Exception occured while trying to get the IKnoxVpnPolicy instance", e);
				}		
    	}
    	
    	private void showInvalidInputPopup(){
    		// Restores the editable form and shows errMsg so the user can retry; pressing Connect
    		// again sends a fresh answer.
    		btnConnecting.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);			
			errMsg.setVisibility(View.VISIBLE);
			btnConnect.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);	
			txtUsername.setEnabled(true);
			txtPassword.setEnabled(true);
    	}
}
