// Stand-in for the host app runtime (io.dcloud.uniapp), which no registry serves: only the members the module calls.
package io.dcloud.uniapp

interface IUniError {
  var errCode: Number
}

open class UniError : Exception() {
  var errSubject = ""
    private set
  var errMsg = ""
    private set
  var data: Any? = null
    private set

  fun setErrSubject(value: String) { errSubject = value }
  fun setErrMsg(value: String) { errMsg = value }
  fun setData(value: Any?) { data = value }
}
