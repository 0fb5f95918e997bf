/*
 * Retrofit endpoint that GETs download settings, sending the vid-info flag and channel as query
 * parameters.
 */
package app.optional.download

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SettingsApi {
    @GET("gsdk/download/settings")
    fun fetchSettings(
        @Query("need_vid_info") needVidInfo: Boolean,
        @Query("channel") channel: String
    ): Call<SettingsResponse>
}
