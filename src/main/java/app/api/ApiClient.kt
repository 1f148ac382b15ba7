/*
 * Builds a Retrofit instance against the given base URL and creates the Api from it. Each
 * provideApi call builds a new Retrofit and HTTP client.
 */
package app.api

import com.google.gson.GsonBuilder
import app.sync2.HttpClientFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val baseUrl:String) {
       private var httpClient = GsonBuilder().setLenient().create();
    /**
     * The scalars converter is registered before Gson, so it handles plain string bodies and every
     * other type falls through to the lenient Gson held in httpClient.
     */
    fun provideRetrofit():Retrofit = Retrofit.Builder()
        .client(HttpClientFactory.createHttpClient("PROD"))
        .addConverterFactory(ScalarsConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(httpClient))
        .baseUrl(baseUrl)
        .build()

    fun provideApi():Api = provideRetrofit().create(Api::class.java)
}
