/*
 * Retrofit suspend endpoints that return the raw Response, so each caller checks isSuccessful and
 * the HTTP code itself.
 */
package com.example.data.remote

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The WordPress REST API (wp-json/wp/v2) of the site, relative to NetworkModule's base URL. */
interface WordPressApiService {
    /**
     * _embed=1 makes WordPress inline the author and terms in each post. categories takes a
     * comma-separated list of ids.
     */
    @GET("wp-json/wp/v2/posts?_embed=1")
    suspend fun getPosts(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 15,
        @Query("categories") categories: String? = null,
        @Query("search") search: String? = null
    ): Response<List<WpPostDto>>

    @GET("wp-json/wp/v2/posts/{id}?_embed=1")
    suspend fun getPostById(@Path("id") id: Int): Response<WpPostDto>

    /**
     * A slug query answers with a list, which is empty when no post matches.
     */
    @GET("wp-json/wp/v2/posts?_embed=1")
    suspend fun getPostsBySlug(@Query("slug") slug: String): Response<List<WpPostDto>>

    /**
     * WordPress caps per_page at 100, so only the first 100 categories come back.
     */
    @GET("wp-json/wp/v2/categories")
    suspend fun getCategories(@Query("per_page") perPage: Int = 100): Response<List<WpCategoryDto>>

    @GET("wp-json/wp/v2/pages")
    suspend fun getPages(@Query("per_page") perPage: Int = 50): Response<List<WpPageDto>>
}
