/*
 * A Robolectric runner that primes the JDK's own TLS provider once, when the class loads. It also
 * changes the sandbox's class-loading configuration for every test method.
 */
package com.evdedex.mobile.android;

import javax.net.ssl.SSLContext;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for this SDK.
 *
 * <p>android-all 15 holds a few legacy org.apache.http classes (conn.ssl.SSLSocketFactory,
 * conn.scheme.*, params.*) and Robolectric's sandbox loads org.apache.http.* from android-all
 * first, so Apache HttpClient 4.5.14 gets Android's old SSLSocketFactory and fails with
 * IncompatibleClassChangeError (... does not implement SchemeSocketFactory). Leaving
 * org.apache.http to the test class path (where httpclient/httpcore come before android-all)
 * fixes it.
 *
 * <p>Robolectric (ConscryptMode ON, the default) puts Conscrypt first among the JVM's security
 * providers at the first test and leaves it there. If the JDK's own TLS (SunJSSE) creates its
 * first SSLEngine/SSLSocket after that (seen with the test HttpsServer), its static tables
 * (NamedGroup) get EC AlgorithmParameters from Conscrypt, which throws on binary curves:
 * ExceptionInInitializerError, and SunJSSE is unusable for the rest of the JVM. Touching
 * SunJSSE once here, before any sandbox exists, avoids that. Every Robolectric test class
 * should use this runner (a class with the plain runner that runs first would defeat it).
 */
public class SdkTestRunner extends RobolectricTestRunner {
  static {
    try {
      // SunJSSE is asked for by name, so the JVM's provider order cannot substitute Conscrypt.
      SSLContext jsse = SSLContext.getInstance("TLS", "SunJSSE");
      // Null key managers, trust managers and random source make the context use its defaults.
      jsse.init(null, null, null);
      jsse.createSSLEngine();
    } catch (Exception e) {
      // Any failure turns class loading into an error, so the runner cannot load and no test runs
      // with TLS left unprimed.
      throw new ExceptionInInitializerError(e);
    }
  }

  public SdkTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // Starts from the parent's configuration and adds only this exclusion. The trailing dot makes
    // it cover the org.apache.http package and its subpackages.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.")
        .build();
  }
}
