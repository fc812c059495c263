/*
 * JSON-object form of the same fields, where reading url or extraParams before assignment throws.
 */
package uts.sdk.modules.hUtils

import io.dcloud.uts.UTSJSONObject

open class GetFileParamsJSONObject : UTSJSONObject() {
	open lateinit var url: String
	open lateinit var extraParams: UTSJSONObject
	open var headers: UTSJSONObject? = null
}
