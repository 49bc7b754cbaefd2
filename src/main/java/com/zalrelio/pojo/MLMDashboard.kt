/*
 * Holds one dashboard entry as a non-null name and its value, both text.
 */
package com.zalrelio.pojo

data class MLMDashboard(
    var name: String,
    var value: String
)
