/*
 * Named integer error codes, with zero for no error and the thousands digit grouping related codes
 * together.
 */
package com.zalvifen.v2ray.api

object BootstrapRTErrorCodes {
    const val None = 0
    const val DnsFail = 1001
    const val TcpFail = 1002
    const val TlsFail = 1003
    const val Http403 = 2003
    const val HttpTimeout = 2004
    const val SignatureInvalid = 3001
    const val VersionRollback = 3002
    const val JsonInvalid = 3003
    const val BlockedSuspected = 4001
}
