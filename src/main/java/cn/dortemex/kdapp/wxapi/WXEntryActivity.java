/*
 * Exposes an activity that inherits all its callback handling from AbsWXCallbackActivity, adding
 * nothing.
 */
package cn.dortemex.kdapp.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity{
	// 使用父类的默认实现即可
}
