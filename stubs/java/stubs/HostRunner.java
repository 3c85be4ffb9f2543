// Robolectric, the Android host stand-in, as tests and the start run it: FrpcBridge stays outside
// the sandbox, whose instrumentation would turn its native methods into no-ops, so the frpc
// stand-in library (stubs/frpc) loads and runs for real.
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.jaldanix.vtunnel.FrpcBridge")
                .build();
    }
}
