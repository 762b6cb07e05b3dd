/*
 * Shows the enterprise VPN profiles passed in a "config" parcelable list extra, inside a dialog
 * whose view is a scroll view around a vertical layout. With several profiles it lists each
 * session with its app icon. Tapping an entry finishes this activity and starts it again with only
 * that profile. With one profile it shows the session, app name, icon, duration and traffic, and
 * keeps those text views in maps keyed by session name. A handler message then refreshes the
 * values each second from SystemClock and /proc/net/dev while the dialog shows, and dismissing the
 * dialog finishes the activity.
 */
package com.android.vpndialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppGlobals;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.net.VpnConfig;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Shows the user the connection status of enterprise VPN profiles.
 */
public class EnterpriseVpnDialog extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, Handler.Callback {

    private static final String TAG = "EnterpriseVpnDialog";
    private static final boolean DBG = Debug.isProductShip() != 1;
    private AlertDialog mDialog;
    private Handler mHandler;
    /**
     * Profile last visited by an initialize method; showDialog reads it, so one of those methods
     * must run before the dialog is built.
     */
    private VpnConfig configLocal = null;
    private TextView mDuration;
    private TextView mDataTransmitted;
    private TextView mDataReceived;
    /**
     * Map from session name to a text view of the details layout. initializeProfileDetails fills
     * these maps and handleMessage reads them; a repeated session name replaces the earlier views.
     */
    private HashMap<String, TextView> mDurationsMap;
    private HashMap<String, TextView> mDataTransmittedMap;
    private HashMap<String, TextView> mDataReceivedMap;
    private PackageManager pm = null;
    LinearLayout linearLayout = null;
    private ScrollView scrollView;
    private ArrayList<VpnConfig> mConfigsReceived;

    @Override
    protected void onResume() {
        super.onResume();

        // Refuse starts that come with a calling package.
        if (getCallingPackage() != null) {
            // getCallingPackage is only set for starts that ask for a result, so the relaunch from
            // a list entry, which uses startActivity, passes this check.
            Log.e(TAG, getCallingPackage() + " cannot start this activity");
            finish();
            return;
        }

        // The maps are recreated on each resume, so views from an earlier layout are not looked
        // up.
        mDurationsMap = new HashMap<String, TextView>();
        mDataTransmittedMap = new HashMap<String, TextView>();
        mDataReceivedMap = new HashMap<String, TextView>();
        try {

            mConfigsReceived = getIntent().getParcelableArrayListExtra("config");
            // A missing extra returns without finishing, which leaves the activity open with no
            // dialog.
            if (mConfigsReceived == null) {
                return;
            }

            Log.d(TAG, "mConfigsReceived size = " + mConfigsReceived.size());

            // Only the single-profile path starts the refresh loop; the list shows no live
            // statistics.
            if (mConfigsReceived.size() > 1) {
                // In case of multiple profiles, show session list
                initializeLayout();
                initializeProfileList();
                showDialog();
            } else {
                // In case of single profile, show profile details
                initializeLayout();
                initializeProfileDetails();
                showDialog();
                setupHandler();
            }

        } catch (Exception e) {
            // Any failure, including a RemoteException from the package lookups, is logged and
            // closes the activity.
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            finish();
        }

    }

    /**
     * Needs scrollView and configLocal from the initialize step. Both buttons route to onClick,
     * which dismisses the dialog and so finishes the activity.
     */
    private void showDialog() {
        mDialog = new AlertDialog.Builder(this).setIcon(R.drawable.vpn_icon)
                .setTitle(R.string.vpn_dialog_title).setView(scrollView)
                .setNegativeButton(android.R.string.ok, this).create();
        // Show the configure button only when the profile has a configure intent
        if (configLocal.configureIntent != null) {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.configure), this);
        }
        mDialog.setOnDismissListener(this);
        mDialog.show();

    }

    private void initializeLayout() {
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView = new ScrollView(this);

        // When the layout is added, these params replace the match-parent params set above, giving
        // it wrap-content width and a height of 300 pixels.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 300);
        scrollView.addView(linearLayout, params);
    }

    /**
     * Adds one clickable row for each profile that has both a session and a user package; other
     * profiles are skipped.
     */
    private void initializeProfileList() throws RemoteException{

        Iterator<VpnConfig> configListIt = mConfigsReceived.iterator();
        while(configListIt.hasNext()){

            configLocal= configListIt.next();

            if (DBG)
                Log.i(TAG, " configLocal.configureIntent  : " + configLocal.configureIntent);

            // The configure intent is cleared for every visited profile, and showDialog later
            // reads it from the last one.
            configLocal.configureIntent = null;

            // Inflates the list entry for this VPN profile
            View profileList = View.inflate(this, R.layout.profilelist, null);

            if (configLocal != null && configLocal.session != null && configLocal.user != null ) {
                // The tag carries this profile to the click listener, because configLocal moves on
                // as the loop continues.
                profileList.setTag(configLocal);
                profileList.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The new instance gets a one-element list, so its onResume takes the
                        // details path.
                        finish();
                        Intent intent = new Intent();
                        ArrayList<VpnConfig> configs = new ArrayList<VpnConfig>();
                        configs.add((VpnConfig) v.getTag());
                        intent.setClassName("com.android.vpndialogs", "com.android.vpndialogs.EnterpriseVpnDialog");
                        intent.putParcelableArrayListExtra("config", configs);
                        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the relaunched dialog out of
                        // the back stack and the recents list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });


                // The package named by configLocal.user is looked up for the system user first,
                // then for the calling user.
                ApplicationInfo app = AppGlobals.getPackageManager().getApplicationInfo(configLocal.user, 0, UserHandle.USER_SYSTEM);

                if (app == null) {
                    app = AppGlobals.getPackageManager().getApplicationInfo(configLocal.user, 0, UserHandle.getCallingUserId());
                }

                pm = getPackageManager();

                TextView sessionName = profileList.findViewById(R.id.session);
                sessionName.setText(configLocal.session);

                ImageView vendorimage = profileList.findViewById(R.id.vendorimage);
                // Without application info, the row keeps the layout's default image but is still
                // shown.
                if (app != null) {
                    vendorimage.setImageDrawable(app.loadIcon(pm));
                }

                linearLayout.addView(profileList);

                // Dividers go only between rows, never after the last profile.
                if(configListIt.hasNext()){

                    View lineDivider = View.inflate(this, R.layout.linedivider, null);
                    linearLayout.addView(lineDivider);

                }
            }
        }
    }

    /**
     * A profile whose package is found for neither user is not added to the layout or the maps, so
     * nothing is refreshed for it.
     */
    private void initializeProfileDetails() throws RemoteException {

        Iterator<VpnConfig> configListIt = mConfigsReceived.iterator();
        while(configListIt.hasNext()){

            configLocal= configListIt.next();
            configLocal.configureIntent = null;

            // Inflates the details view for this VPN profile
            View profileDetails = View.inflate(this, R.layout.profiledetails, null);

            if (configLocal != null && configLocal.session != null && configLocal.user != null ) {

                TextView sessionName = profileDetails.findViewById(R.id.session);
                sessionName.setText(configLocal.session);

                mDuration = profileDetails.findViewById(R.id.duration);
                mDataTransmitted = profileDetails.findViewById(R.id.data_transmitted);
                mDataReceived = profileDetails.findViewById(R.id.data_received);

                // Same lookup as the list: system user first, then the calling user.
                ApplicationInfo app = AppGlobals.getPackageManager().getApplicationInfo(configLocal.user, 0, UserHandle.USER_SYSTEM);

                if (app == null) {
                    app = AppGlobals.getPackageManager().getApplicationInfo(configLocal.user, 0, UserHandle.getCallingUserId());
                }

                if(app != null){

                    pm = getPackageManager();
                    TextView vendorname = profileDetails.findViewById(R.id.vendorname);
                    vendorname.setText(app.loadLabel(pm));

                    ImageView vendorimage = profileDetails.findViewById(R.id.vendorimage);
                    vendorimage.setImageDrawable(app.loadIcon(pm));

                    linearLayout.addView(profileDetails);

                    // Registering the views by session lets handleMessage find and update them
                    // later.
                    mDurationsMap .put(configLocal.session, mDuration);
                    mDataTransmittedMap .put(configLocal.session, mDataTransmitted);
                    mDataReceivedMap .put(configLocal.session, mDataReceived);
                }
            }
        }
    }

    /**
     * Creates the handler once, with this activity as its callback, so later resumes reuse it.
     */
    private void setupHandler() {
        if (mHandler == null) {
            mHandler = new Handler(this);
        }
        // Start the periodic refresh of the shown statistics.
        mHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is removed first so that pausing closes the dialog without finishing the
        // activity. The closed dialog also stops the refresh loop, and the next onResume builds a
        // new dialog.
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // Either button only dismisses; onDismiss then finishes the activity.
        mDialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Refreshes duration and traffic values of the shown profiles and
        // schedules the next refresh one second later.
        mHandler.removeMessages(0);
        // When the dialog is not showing, nothing is rescheduled, which ends the loop.
        if (mDialog.isShowing()) {
            Iterator<VpnConfig> configListIt = mConfigsReceived.iterator();
            while(configListIt.hasNext()) {
                VpnConfig configLocal = configListIt.next();
                configLocal.configureIntent = null;

                TextView durationText = mDurationsMap.get(configLocal.session);
                TextView dataTransmittedText = mDataTransmittedMap.get(configLocal.session);
                TextView dataReceivedText = mDataReceivedMap.get(configLocal.session);

                long duration = 0;
                // startTime is compared with elapsedRealtime in milliseconds. For example, a start
                // 90,061,000 ms ago gives 90061 seconds.
                if (configLocal.startTime != 0 && durationText != null) {
                    duration = (SystemClock.elapsedRealtime() - configLocal.startTime) / 1000;
                    durationText.setText(getFormattedString(duration));
                }

                String[] statistics = getStatistics(configLocal);
                // Element 1 of the counters is shown as received and element 9 as transmitted,
                // each as MB and then as the raw byte count.
                if (statistics != null && dataReceivedText != null) {
                    dataReceivedText.setText(getString(R.string.knoxvpn_data_value_format,
                                    convertBytesToMB(statistics[1]),
                                    statistics[1]));
                    dataTransmittedText.setText(getString(R.string.knoxvpn_data_value_format,
                                    convertBytesToMB(statistics[9]),
                                    statistics[9]));
                }

                // This is sent once per profile; the removeMessages call at the start of the next
                // run drops any extra pending copies.
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
        return true;
    }

    /**
     * Method to get duration values
     * @param seconds VPN session duration
     * @return the duration as days followed by hh:mm:ss
     */
    private String getFormattedString(long seconds) {
        // Example: 90061 seconds gives 1 day with 3661 seconds left, so 1 hour, 1 minute and 1
        // second, formatted as "1 <days text> 01:01:01".
        long days = seconds / (60 * 60 * 24);
        long hours = (seconds % (60 * 60 * 24)) / (60 * 60);
        long minutes = ((seconds % (60 * 60 * 24)) % (60 * 60)) / 60;
        seconds = (((seconds % (60 * 60 * 24)) % (60 * 60)) % 60);
        String szDays = getResources().getString(R.string.vpn_days);
        return String.format("%01d " + szDays + " %02d:%02d:%02d", days, hours, minutes, seconds);
    }

    /**
     * Method to get data transmitted and received values in MBs
     *
     * @param bytes
     *            string value of VPN session data
     * @return the value in MB with two decimals, or "0" if it cannot be parsed
     */
    private String convertBytesToMB(String bytes) {
        String strBytes = "0";
        try {
            // Example: "1572864" gives 1572864 / 1048576 = 1.5, formatted "1.50"; the grouping in
            // the pattern turns 1536 MB into "1,536.00".
            long byteCount = Long.parseLong(bytes);
            int k = 1024;
            float megabytes = (float) byteCount / (k * k); // bytes to MB
            NumberFormat nf = new DecimalFormat("###,###,###,###,##0.00");

            strBytes = nf.format(megabytes);
        } catch (Exception e) {
            // keep "0" for values that cannot be parsed
        }
        return strBytes;
    }

    /**
     * Reads the traffic counters of the profile's interface from /proc/net/dev.
     *
     * @param config
     *            VPN profile whose interface is looked up
     * @return the counter fields of the interface, or null on failure
     */
    private String[] getStatistics(VpnConfig config) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new FileInputStream("/proc/net/dev"));
            String prefix = config.interfaze + ":";
            String line;
            // Lines are trimmed before the prefix test because interface names can carry leading
            // spaces. If no line matches, readLine returns null at end of file and trim throws,
            // which lands in the catch.
            while (!(line = stream.readLine().trim()).startsWith(prefix)) {
            }
            // Runs of spaces separate the fields after the prefix; a space right after the colon
            // yields an empty first element.
            return line.substring(prefix.length()).split(" +");
        } catch (Exception e) {
            // A failure dismisses the dialog, which finishes the activity through onDismiss, and
            // the null return makes the caller skip the traffic text.
            mDialog.dismiss();
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            return null;
        } finally {
            try {
                // If the file could not be opened, stream is still null and close throws; that
                // exception is caught and logged here.
                stream.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            }
        }
    }

}
