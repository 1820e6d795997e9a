/*
 * Declares the Retrofit endpoints of an Invidious v1 API as suspending calls wrapped in Response,
 * so HTTP errors come back as unsuccessful responses rather than exceptions, and callers must
 * check the body for null.
 */
package com.garvivo.app.data.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface InvidiousVideoApi {

    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL's own path. hl and
     * region default to "es" and "CO", and passing null drops that query parameter.
     */
    @GET("api/v1/videos/{videoId}")
    suspend fun getVideoDetails(
        @Path("videoId") videoId: String,
        @Query("hl") hl: String? = "es",
        @Query("region") region: String? = "CO"
    ): Response<InvidiousVideoDetailDto>

    /**
     * type defaults to null, so no type parameter is sent unless a caller supplies one.
     */
    @GET("api/v1/trending")
    suspend fun getTrending(
        @Query("region") region: String? = "CO",
        @Query("type") type: String? = null,
        @Query("hl") hl: String? = "es"
    ): Response<List<InvidiousVideoListDto>>

    @GET("api/v1/popular")
    suspend fun getPopular(
        @Query("hl") hl: String? = "es",
        @Query("region") region: String? = "CO"
    ): Response<List<InvidiousVideoListDto>>

    /**
     * Only query is required. sort_by, date, duration and page are sent only when non-null, so a
     * plain call sends just q, type=video, hl and region.
     */
    @GET("api/v1/search")
    suspend fun search(
        @Query("q") query: String,
        @Query("type") type: String? = "video",
        @Query("sort_by") sortBy: String? = null,
        @Query("date") date: String? = null,
        @Query("duration") duration: String? = null,
        @Query("page") page: Int? = null,
        @Query("hl") hl: String? = "es",
        @Query("region") region: String? = "CO"
    ): Response<List<InvidiousVideoListDto>>

    /**
     * Unlike the list endpoints, this one returns a single suggestions object and sends no region.
     */
    @GET("api/v1/search/suggestions")
    suspend fun searchSuggestions(
        @Query("q") query: String,
        @Query("hl") hl: String? = "es"
    ): Response<InvidiousSuggestionsDto>

    @GET("api/v1/channels/{authorId}")
    suspend fun getChannelDetails(
        @Path("authorId") authorId: String,
        @Query("hl") hl: String? = "es"
    ): Response<InvidiousChannelResponseDto>

    @GET("api/v1/channels/{authorId}/videos")
    suspend fun getChannelVideos(
        @Path("authorId") authorId: String,
        @Query("page") page: Int? = null,
        @Query("sort_by") sortBy: String? = null,
        @Query("hl") hl: String? = "es"
    ): Response<InvidiousChannelVideosDto>

    @GET("api/v1/comments/{videoId}")
    suspend fun getComments(
        @Path("videoId") videoId: String,
        @Query("hl") hl: String? = "es"
    ): Response<InvidiousCommentsResponseDto>
}
