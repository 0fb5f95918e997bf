package app.optional.download

private const val maxTaskCountKey = "max_downloading_task_count"

fun getMaxTaskCountKey() = maxTaskCountKey
