/*
 * Holds the settings key string for the maximum downloading task count, exposed only through
 * getMaxTaskCountKey.
 */
package app.optional.download

object DownloadSettingKeys {
    private const val maxTaskCountKey = "max_downloading_task_count"

    fun getMaxTaskCountKey() = maxTaskCountKey
}
