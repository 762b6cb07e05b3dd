/*
 * Stand-in for the platform's callback through which the VPN policy service tells
 * KnoxVpnProxyLoginActivity whether the credentials it was handed were taken.
 */
package com.sec.enterprise.knox.vpn;

public interface CredentialStatusCallback {

    void onSuccess();

    void onFail(int resultCode);
}
