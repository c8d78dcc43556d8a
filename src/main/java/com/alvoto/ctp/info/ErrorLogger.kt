/*
 * Writes collection error messages to the Android error log under the given tag.
 */
package com.alvoto.ctp.info

import android.util.Log

/**
 * 采集出错时的日志
 */
object ErrorLogger {
    fun log(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
