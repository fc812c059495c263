// Stand-in for the WeChat sign-in feature's callback activity (io.dcloud.feature.oauth.weixin):
// WeChat's SDK is not here, so it takes the callback intent and closes.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		finish()
	}
}
