/*
 * Describes one menu entry: its label, target url, and group and children flags.
 */
package com.zalrelio.pojo

data class MenuModel(
    val menuName: String,
    val isGroup: Boolean,
    val hasChildren: Boolean,
    val url: String
)
