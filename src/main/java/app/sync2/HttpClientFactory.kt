/*
 * Builds the OkHttp client for sync calls. createHttpClient sets timeouts and a header
 * interceptor, then hands the client to configureClient. For the PROD flavor (case-insensitive)
 * configureClient returns the client unchanged. Any other flavor gets a copy with its own
 * timeouts, an SSL socket factory whose trust manager forwards every check to the platform
 * default, and a host name verifier that uses the platform default. Any failure while building the
 * TLS setup is rethrown as a RuntimeException that wraps the cause.
 */
package app.sync2

import android.annotation.SuppressLint
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

internal object HttpClientFactory {

  /**
   * A null host or session short-circuits to false, so only non-null values reach the platform's
   * default verifier.
   */
  private fun verifyHost(s: String?, sslSession: SSLSession?): Boolean {
    return s != null && sslSession != null &&
      HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)
  }

  /**
   * Passing a null KeyStore makes the factory load the system's default trusted certificates.
   * first() throws if no X509 manager is returned, and configureClient turns that into a
   * RuntimeException.
   */
  private fun defaultTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
  }

  @JvmStatic
  fun configureClient(okHttpClient: OkHttpClient, buildConfigFlavor: String): OkHttpClient {

    // Non-production builds use the platform certificate and host name checks
    val isProdEnv = buildConfigFlavor.equals("PROD", true)
    if (isProdEnv) {
      return okHttpClient
    }

    // newBuilder starts from the given client's settings, so its interceptors are kept and only
    // the values set below differ.
    val builder = okHttpClient.newBuilder()
    builder.connectTimeout(20, TimeUnit.SECONDS)
    builder.readTimeout(120, TimeUnit.SECONDS)
    builder.writeTimeout(20, TimeUnit.SECONDS)
    try {
      val platformTrustManager = defaultTrustManager()
      // The wrapper passes every client check, server check and issuer lookup straight to the
      // platform manager.
      val trustManagers = arrayOf<TrustManager>(@SuppressLint("CustomX509TrustManager")
      object : X509TrustManager {
        override fun checkClientTrusted(
          chain: Array<X509Certificate>,
          authType: String
        ) {
          platformTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
          chain: Array<X509Certificate>,
          authType: String
        ) {
          platformTrustManager.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
          return platformTrustManager.acceptedIssuers
        }
      })

      // Install the platform-backed trust manager
      val sslContext = SSLContext.getInstance("SSL")
      sslContext.init(null, trustManagers, SecureRandom())

      // Create an ssl socket factory with our platform-backed manager
      val sslSocketFactory = sslContext.socketFactory
      // OkHttp is given the same trust manager the context was initialised with, which is the only
      // entry in the array.
      builder.sslSocketFactory(
        sslSocketFactory,
        trustManagers[0] as X509TrustManager
      )
      builder.hostnameVerifier { s: String?, sslSession: SSLSession? ->
        verifyHost(
          s,
          sslSession
        )
      }
      return builder.build()
    } catch (e: Exception) {
      throw RuntimeException(e)
    }
  }

  private fun createInterceptors(): ArrayList<Interceptor> {
    val list: ArrayList<Interceptor> = ArrayList<Interceptor>()
    list.add(Interceptor { chain -> addJsonHeaders(chain) })
    return list
  }

  private fun addJsonHeaders(chain: Interceptor.Chain): Response {
    // Every request gets a JSON Content-Type header and a Host header of sync-service before it
    // proceeds down the chain.
    val request = chain.request().newBuilder()
      .addHeader("Content-Type", "application/json")
      .addHeader("Host", "sync-service")
      .build()


    return chain.proceed(request)
  }

  @JvmStatic
  fun createHttpClient(buildConfigFlavor: String): OkHttpClient {
    val builder = OkHttpClient.Builder()
    builder.connectTimeout(20, TimeUnit.SECONDS)
    builder.readTimeout(120, TimeUnit.SECONDS)
    builder.writeTimeout(20, TimeUnit.SECONDS)
    // Each interceptor of the list (the JSON headers) is added
    for (interceptor in createInterceptors()) {
      builder.addInterceptor(interceptor)
    }
    // The interceptors are added before configureClient runs, so the non-PROD copy made there
    // still sends the JSON headers.
    return configureClient(builder.build(), buildConfigFlavor)
  }
}
