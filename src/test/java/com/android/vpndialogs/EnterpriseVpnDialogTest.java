/*
 * Tests EnterpriseVpnDialog under Robolectric by putting VpnConfig profiles into the start intent
 * and inspecting either the latest dialog or the activity's linearLayout. A single profile opens a
 * status dialog that the paused main looper refreshes when its clock is advanced. Several profiles
 * give a list, and tapping a row starts a fresh EnterpriseVpnDialog for that one profile. The
 * profiles use "lo", the loopback interface found on ordinary Linux hosts, so traffic counters can
 * be read.
 */
package com.android.vpndialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.net.VpnConfig;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ProductShipRunner;

@RunWith(ProductShipRunner.class)
public class EnterpriseVpnDialogTest {

    private static final String VPN_APP = "com.example.vpn";
    /**
     * Matches traffic text such as "1,234.56 MB (1294532 bytes)". A pattern is used instead of an
     * exact value because the loopback counters differ on every run.
     */
    private static final String TRAFFIC = "[\\d,]+\\.\\d\\d MB \\(\\d+ bytes\\)";

    @Before
    public void installVpnApp() {
        // Runs before each test and installs a package labelled "Example VPN" in the shadow
        // package manager, so that a profile whose user names VPN_APP resolves to a vendor name
        // and icon.
        PackageInfo info = new PackageInfo();
        info.packageName = VPN_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = VPN_APP;
        info.applicationInfo.nonLocalizedLabel = "Example VPN";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static VpnConfig profile(String session, String interfaze) {
        VpnConfig config = new VpnConfig();
        config.session = session;
        config.user = VPN_APP;
        config.interfaze = interfaze;
        // Starting from the current elapsed time means the shown duration begins at zero. Tests
        // subtract from startTime to make the connection older.
        config.startTime = SystemClock.elapsedRealtime();
        return config;
    }

    private static EnterpriseVpnDialog start(Intent intent) {
        // setup() drives the activity through create, start and resume, so any dialog is already
        // built when this returns.
        return Robolectric.buildActivity(EnterpriseVpnDialog.class, intent).setup().get();
    }

    private static Intent intentFor(VpnConfig... profiles) {
        ArrayList<VpnConfig> configs = new ArrayList<>();
        for (VpnConfig config : profiles) {
            configs.add(config);
        }
        // The activity reads the profiles from the "config" extra, and the varargs order becomes
        // the row order.
        return new Intent().putParcelableArrayListExtra("config", configs);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void oneProfileShowsItsStatusEverySecondUntilOk() {
        VpnConfig office = profile("Office", "lo");
        // Connected one day, one hour, one minute and one second ago.
        office.startTime -= 90061000L;
        EnterpriseVpnDialog activity = start(intentFor(office));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("VPN status", shadowOf(dialog).getTitle().toString());
        assertEquals(R.drawable.vpn_icon, shadowOf(dialog).getIconId());
        assertEquals("Example VPN", text(dialog, R.id.vendorname));
        assertNotNull(((ImageView) dialog.findViewById(R.id.vendorimage)).getDrawable());
        assertEquals("Office", text(dialog, R.id.session));
        // The format is days, then zero-padded hours, minutes and seconds: 90061 s is 1 day with
        // 3661 s left, which gives 01:01:01.
        assertEquals("1 days 01:01:01", text(dialog, R.id.duration));
        assertTrue(text(dialog, R.id.data_received).matches(TRAFFIC));
        assertTrue(text(dialog, R.id.data_transmitted).matches(TRAFFIC));

        // Advancing the main looper by one second also advances SystemClock and runs the refresh
        // the dialog has posted, so the duration moves to 01:01:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1 days 01:01:02", text(dialog, R.id.duration));

        // The extra idle() runs the dismissal the click posted. After it, the dialog is hidden and
        // the activity is finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutConfigNoDialogIsBuilt() {
        // With no "config" extra, no dialog is built and the activity is left open rather than
        // finished.
        EnterpriseVpnDialog activity = start(new Intent());

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void interfaceMissingFromProcNetDevClosesTheDialog() {
        // A dialog is still created for an interface the host lacks, but it is already closed and
        // the activity is finishing.
        EnterpriseVpnDialog activity = start(intentFor(profile("Office", "nosuchvpn0")));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalProfilesAreListedAndATappedRowOpensItsStatus() {
        EnterpriseVpnDialog list = start(intentFor(profile("Office", "lo"), profile("Lab", "lo")));

        // Two profiles give three children: a row, a divider and another row. The middle child has
        // no session view.
        assertEquals(3, list.linearLayout.getChildCount());
        assertEquals("Office", ((TextView) list.linearLayout.getChildAt(0).findViewById(R.id.session)).getText());
        assertNull(list.linearLayout.getChildAt(1).findViewById(R.id.session));
        // Tapping the second row finishes the list and starts another EnterpriseVpnDialog. Feeding
        // that intent back to start() shows the status for Lab alone.
        list.linearLayout.getChildAt(2).performClick();
        assertTrue(list.isFinishing());

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(EnterpriseVpnDialog.class.getName(), next.getComponent().getClassName());
        start(next);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lab", text(dialog, R.id.session));
        assertTrue(text(dialog, R.id.data_received).matches(TRAFFIC));
    }

    @Test
    public void profileOfAnUninstalledAppStaysInTheDialog() {
        VpnConfig missing = profile("Gone", "lo");
        missing.user = "com.example.gone";
        EnterpriseVpnDialog list = start(intentFor(profile("Office", "lo"), missing));
        assertEquals(3, list.linearLayout.getChildCount());
        // A profile whose app is not installed still gets a row, but its vendor image stays empty.
        assertNull(((ImageView) list.linearLayout.getChildAt(2).findViewById(R.id.vendorimage)).getDrawable());

        EnterpriseVpnDialog details = start(intentFor(missing));
        // A second of refreshes for the uninstalled app's profile neither closes the dialog nor
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(details.isFinishing());
    }

    @Test
    public void profileWithoutSessionGetsNoRow() {
        VpnConfig unnamed = profile(null, "lo");
        EnterpriseVpnDialog list = start(intentFor(profile("Office", "lo"), unnamed, profile("Lab", "lo")));

        // Office, a divider, Lab: the unnamed profile adds nothing.
        assertEquals(3, list.linearLayout.getChildCount());
        // The row after the divider is Lab, which shows that the null-session profile was skipped
        // rather than shown blank.
        assertEquals("Lab", ((TextView) list.linearLayout.getChildAt(2).findViewById(R.id.session)).getText());
    }
}
