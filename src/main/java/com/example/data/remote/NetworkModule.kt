package com.example.data.remote

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object NetworkModule {
    /** The site's address; the system property [BASE_URL_PROPERTY] points the app at another server. */
    const val DEFAULT_BASE_URL = "https://eduportal.example/"
    const val BASE_URL_PROPERTY = "sciencemaster.apiBaseUrl"

    @Volatile
    private var client: OkHttpClient? = null

    fun baseUrl(): String = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

    /** One client per process, so the HTTP cache under cacheDir/http_cache has a single owner. */
    fun provideOkHttpClient(context: Context): OkHttpClient = client ?: synchronized(this) {
        client ?: OkHttpClient.Builder()
            .cache(Cache(File(context.applicationContext.cacheDir, "http_cache"), 10L * 1024 * 1024))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
            .also { client = it }
    }

    fun provideWordPressApi(context: Context): WordPressApiService {
        // The committed generated adapters serve the Wp*Dto classes; the reflective factory serves
        // the small DTOs that have none.
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        return Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(provideOkHttpClient(context))
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(WordPressApiService::class.java)
    }
}
