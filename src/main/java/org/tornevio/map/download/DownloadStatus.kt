package org.tornevio.map.download

/** State of one download row; the status column stores the name. */
enum class DownloadStatus { Idle, Downloading, Paused, Completed, Failed }
