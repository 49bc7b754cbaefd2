/*
 * Holds a circle's id and name as mutable strings.
 */
package com.zalrelio.pojo

data class CirclePojo(
    var circleId: String,
    var circleName: String
)
