/*
 * Lists two login steps as enum constants: Email and Code.
 */
package com.zalvifen.v2ray

enum class LoginStep {
    Email,
    Code,
}
