/*
 * Stand-in for the vendor's android.os.Debug.isProductShip() under Robolectric. The sandbox loads
 * android.os.Debug from android-all, which lacks the method, so this runner intercepts the calls
 * that the app's classes make and answers 0: not a shipped product build.
 */
package standin;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

public class ProductShipRunner extends RobolectricTestRunner {

    private static final MethodRef IS_PRODUCT_SHIP = new MethodRef("android.os.Debug", "isProductShip");

    public ProductShipRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("com.android.vpndialogs")
                .addInterceptedMethod(IS_PRODUCT_SHIP)
                .build();
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new ProductShipInterceptor());
        return interceptors;
    }

    /** Answers Debug.isProductShip() with 0. */
    public static class ProductShipInterceptor extends Interceptor {

        public ProductShipInterceptor() {
            super(IS_PRODUCT_SHIP);
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return returnDefaultValue(methodSignature);
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) {
            // Gives a fixed 0 on every call, whatever build the tests run on, so the app's classes
            // always take the branch for a build that is not a shipped product.
            return MethodHandles.constant(int.class, 0);
        }
    }
}
