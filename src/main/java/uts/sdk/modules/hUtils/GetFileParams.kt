/*
 * Parameter object with required url and extraParams, and headers that default to null.
 */
package uts.sdk.modules.hUtils

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class GetFileParams(
	@JsonNotNull
	open var url: String,
	@JsonNotNull
	open var extraParams: UTSJSONObject,
	open var headers: UTSJSONObject? = null,
) : UTSObject()
