package app.api

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val baseUrl:String) {
       /**
        * Each ApiClient builds its own Gson instance.
        */
       private var httpClient = GsonBuilder().c().create();
    /**
     * The converter added first is tried first; the Gson converter acts only on types the earlier
     * one declines.
     */
    fun provideRetrofit():Retrofit = Retrofit.Builder()
        .client(HttpClientProvider.create())
        .addConverterFactory(kg.k_2.f())
        .addCallAdapterFactory(ig.h_2.d())
        .addConverterFactory(GsonConverterFactory.create(httpClient))
        .baseUrl(baseUrl)
        .build()

    fun provideApi():Api = provideRetrofit().create(Api::class.java)
}
