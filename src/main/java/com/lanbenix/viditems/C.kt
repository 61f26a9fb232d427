/*
 * Holds app-wide constants: the app name and two boolean flags.
 */
package com.lanbenix.viditems

class C {
    companion object {
        val APPNAME = "viditems"
        val LOCAL = true
        val DEV = true
    }
}
