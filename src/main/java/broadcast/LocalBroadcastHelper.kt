package broadcast

/** In-app broadcasts: sendBroadcast tells whether a registered receiver took the intent. */
typealias LocalBroadcastHelper = androidx.localbroadcastmanager.content.LocalBroadcastManager
