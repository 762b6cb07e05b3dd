/*
 * Tests EnterpriseVpnError, which receives a map from profile name to error text under
 * "vpn_error_profile_info" and shows one AlertDialog listing every entry. The positive button
 * sends a retry broadcast to the owner user, and the negative button sends nothing. Both buttons
 * finish the activity.
 */
package com.android.vpndialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ProductShipRunner;

@RunWith(ProductShipRunner.class)
public class EnterpriseVpnErrorTest {

    private EnterpriseVpnError activity;

    /**
     * Stores the activity in a field so that tests can check it is finishing after a button click.
     */
    private AlertDialog start(HashMap<String, String> errors) {
        Intent intent = new Intent().putExtra("vpn_error_profile_info", errors);
        activity = Robolectric.buildActivity(EnterpriseVpnError.class, intent).setup().get();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Intent> broadcasts(UserHandle user) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntentsForUser(user);
    }

    @Test
    public void retrySendsTheRetryBroadcastToTheOwnerAndFinishes() {
        HashMap<String, String> errors = new HashMap<>();
        errors.put("Office", "Server unreachable");
        AlertDialog dialog = start(errors);

        assertEquals("VPN connection error", shadowOf(dialog).getTitle().toString());
        // The message is a header and a blank line, then "Profile : name" and "Error : text" lines
        // for each entry, each ending in a newline.
        assertEquals("These VPN profiles could not connect:\n\nProfile : Office\nError : Server unreachable\n",
                shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast goes to UserHandle.OWNER. Only the ending of its action is
        // checked, not any package prefix.
        List<Intent> sent = broadcasts(UserHandle.OWNER);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getAction().endsWith(".VPN_RETRY_CALLBACK"));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingOrNoErrorTextShowsTheGenericErrorAndCancelSendsNothing() {
        HashMap<String, String> errors = new HashMap<>();
        // Both a null text and the literal "No Error" are shown as "Unknown error". HashMap order
        // is not fixed, so the test checks with contains instead of comparing the whole message.
        errors.put("Office", null);
        errors.put("Lab", "No Error");
        AlertDialog dialog = start(errors);

        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.contains("Profile : Office\nError : Unknown error"));
        assertTrue(message.contains("Profile : Lab\nError : Unknown error"));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No broadcast reaches any user, not just the owner.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
