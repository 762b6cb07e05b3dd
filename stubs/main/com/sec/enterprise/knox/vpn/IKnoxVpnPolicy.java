/*
 * Stand-in for the platform's VPN policy service interface, with only what
 * KnoxVpnProxyLoginActivity calls. The service itself is the platform's.
 */
package com.sec.enterprise.knox.vpn;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKnoxVpnPolicy extends IInterface {

    /** Hands the service the user's answer to a proxy log-in; the callback may be null. */
    void returnUserCredetialsToService(Intent answer, CredentialStatusCallback callback)
            throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = IKnoxVpnPolicy.class.getName();

        /** Returns the interface that the binder holds locally, or null. */
        public static IKnoxVpnPolicy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IKnoxVpnPolicy ? (IKnoxVpnPolicy) local : null;
        }
    }
}
