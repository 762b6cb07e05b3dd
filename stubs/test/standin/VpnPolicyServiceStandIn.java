/*
 * Stand-in for the platform's VPN policy service ("knox_vpn_policy"), which the host registers
 * with ShadowServiceManager.addBinderService. It keeps every answer it is handed and tells a
 * callback whether the credentials are the pair it was made with.
 */
package standin;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import com.sec.enterprise.knox.vpn.CredentialStatusCallback;
import com.sec.enterprise.knox.vpn.IKnoxVpnPolicy;
import java.util.ArrayList;
import java.util.List;

public class VpnPolicyServiceStandIn implements IKnoxVpnPolicy {

    /** Result code given to onFail when the credentials are refused. */
    public static final int CREDENTIALS_REFUSED = 1;

    public final List<Intent> answers = new ArrayList<>();
    public final List<CredentialStatusCallback> callbacks = new ArrayList<>();
    private final String username;
    private final String password;

    public VpnPolicyServiceStandIn(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void returnUserCredetialsToService(Intent answer, CredentialStatusCallback callback) {
        answers.add(answer);
        callbacks.add(callback);
        if (callback == null) {
            return;
        }
        Bundle credentials = answer.getBundleExtra("RETURN_BUNDLE");
        if (credentials != null && username.equals(credentials.getString("username"))
                && password.equals(credentials.getString("password"))) {
            callback.onSuccess();
        } else {
            callback.onFail(CREDENTIALS_REFUSED);
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
