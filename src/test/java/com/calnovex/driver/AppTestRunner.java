/*
 * Excludes the org.apache.http and taxiserver packages from Robolectric's instrumented class
 * loading, so JSONParser runs on httpclient's own classes and the server is loaded outside the
 * sandbox.
 */
package com.calnovex.driver;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, with httpclient's own org.apache.http and the replacement server left outside the sandbox. */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration, so only these two packages change.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("taxiserver.")
				.build();
	}
}
