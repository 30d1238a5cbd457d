// Stand-in for Google Mobile Ads (AdMob is not served here and no ad network is reached): requests
// are built and loaded, and every load ends in the network error that an unreachable ad server gives.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor(val keywords: Set<String>) {
    class Builder {
        private val keywords = LinkedHashSet<String>()

        fun addKeyword(keyword: String): Builder = apply { keywords.add(keyword) }

        fun build(): AdRequest = AdRequest(keywords)
    }

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

/** A banner that stays empty: no ad server is reached. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Only this stub has lastRequest.
     */
    var lastRequest: AdRequest? = null
        private set

    /**
     * Only stores the request, and needs no ad size or unit ID, where AdMob's loadAd throws
     * without them.
     */
    fun loadAd(adRequest: AdRequest) {
        lastRequest = adRequest
    }
}

internal object NoNetwork {
    fun <AdT> answer(callback: AdLoadCallback<AdT>) {
        Handler(Looper.getMainLooper()).post {
            callback.onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error."))
        }
    }
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(item: com.google.android.gms.ads.rewarded.RewardItem)
}
