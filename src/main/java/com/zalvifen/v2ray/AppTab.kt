/*
 * The tabs shown on the tabbed screen.
 */
package com.zalvifen.v2ray

enum class AppTab {
    Home,
    User,
    Settings,
}
