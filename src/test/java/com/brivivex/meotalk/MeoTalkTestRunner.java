package com.brivivex.meotalk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every Robolectric test: it leaves org.apache.http to the normal class path, so that
 * httpclient's own classes serve the app instead of the few that android-all carries, and the chat
 * server too, so that one server (one set of ports) serves every test of the JVM.
 */
public class MeoTalkTestRunner extends RobolectricTestRunner {

    public MeoTalkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("chatserver.")
                .build();
    }
}
