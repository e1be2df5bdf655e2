/*
 * JSON-object form of the same three optional callbacks, each typed as a UTSCallback instead of a
 * Kotlin function.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ActionOptionsJSONObject : UTSJSONObject() {
	/**
	* 成功回调
	*/
	open var success: UTSCallback? = null
	/**
	* 失败回调
	*/
	open var fail: UTSCallback? = null
	/**
	* 结束回调
	*/
	open var complete: UTSCallback? = null
}
