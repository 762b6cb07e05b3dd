/*
 * Stand-in for the vendor's addition to android.os.Debug, for compiling only: the platform's
 * framework holds the real method, and under Robolectric stubs/test/standin/ProductShipRunner
 * answers the calls, since the sandbox loads android.os.Debug from android-all.
 */
package android.os;

public final class Debug {

    /** Returns 1 on a shipped product build. */
    public static int isProductShip() {
        return 0;
    }
}
