package com.android.vpndialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sec.enterprise.knox.vpn.IKnoxVpnPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import standin.ProductShipRunner;
import standin.VpnPolicyServiceStandIn;

@RunWith(ProductShipRunner.class)
public class KnoxVpnProxyLoginActivityTest {

    private static final String ACTION = "vpn.knoxvpn.proxy-authentication-result";

    private final VpnPolicyServiceStandIn service = new VpnPolicyServiceStandIn("alice", "s3cret");
    private ActivityController<KnoxVpnProxyLoginActivity> controller;
    private KnoxVpnProxyLoginActivity activity;
    private Dialog login;

    @Before
    public void startLogin() {
        // The service must be registered before the activity is built, because setup() may look it
        // up while creating the activity.
        ShadowServiceManager.addBinderService("knox_vpn_policy", IKnoxVpnPolicy.class, service);
        Intent intent = new Intent().putExtra("THREAD_ID", "42").putExtra("PROFILE_NAME", "Office");
        controller = Robolectric.buildActivity(KnoxVpnProxyLoginActivity.class, intent).setup();
        activity = controller.get();
        login = ShadowDialog.getLatestDialog();
    }

    /**
     * Fails unless exactly one answer was sent, and checks that it has the proxy action and echoes
     * THREAD_ID and PROFILE_NAME from the start intent.
     */
    private Intent onlyAnswer() {
        assertEquals(1, service.answers.size());
        Intent answer = service.answers.get(0);
        assertEquals(ACTION, answer.getAction());
        assertEquals("42", answer.getStringExtra("THREAD_ID"));
        assertEquals("Office", answer.getStringExtra("PROFILE_NAME"));
        return answer;
    }

    @Test
    public void connectHandsTheCredentialsOverAndFinishesOnSuccess() {
        activity.txtUsername.setText("alice");
        activity.txtPassword.setText("s3cret");
        activity.btnConnect.performClick();

        Intent answer = onlyAnswer();
        assertEquals(0, answer.getIntExtra("RESULT", -1));
        Bundle credentials = answer.getBundleExtra("RETURN_BUNDLE");
        assertEquals("alice", credentials.getString("username"));
        assertEquals("s3cret", credentials.getString("password"));
        // The Base64 field is compared exactly, including its trailing newline.
        assertEquals("YWpsD1J7wwRnmtZ1\n", credentials.getString("base64credentials"));
        assertFalse(activity.txtUsername.isEnabled());
        assertEquals(View.VISIBLE, activity.btnConnecting.getVisibility());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertFalse(login.isShowing());
        assertTrue(activity.isFinishing());

        // Tearing down the activity after a success must not send a second answer.
        controller.pause().stop().destroy();
        assertEquals(1, service.answers.size());
    }

    @Test
    public void refusedCredentialsShowTheErrorAndUnlockTheFields() {
        activity.txtUsername.setText("alice");
        activity.btnConnect.performClick();

        Bundle credentials = onlyAnswer().getBundleExtra("RETURN_BUNDLE");
        assertEquals("", credentials.getString("password"));
        assertEquals(View.VISIBLE, activity.errMsg.getVisibility());
        assertEquals(View.VISIBLE, activity.btnConnect.getVisibility());
        assertEquals(View.VISIBLE, activity.btnCancel.getVisibility());
        assertEquals(View.GONE, activity.btnConnecting.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(activity.txtUsername.isEnabled());
        assertTrue(activity.txtPassword.isEnabled());
        assertTrue(login.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backIsSwallowedAndCancelAnswersMinusTwo() {
        // A full back press, key down and key up, is swallowed: the dialog stays up and the
        // activity keeps running.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isShowing());
        assertFalse(activity.isFinishing());

        activity.btnCancel.performClick();
        assertTrue(activity.isFinishing());
        // The answer is checked only after pause and stop, so it may be sent at any point up to
        // then.
        controller.pause().stop();

        assertEquals(-2, onlyAnswer().getIntExtra("RESULT", 0));
        assertNull(service.callbacks.get(0));
    }
}
