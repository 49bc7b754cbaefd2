/*
 * Holds one operator entry as five mutable String fields, logo included.
 */
package com.zalrelio.pojo

data class OperatorPojo (
    var OperatorID: String,
    var OperatorCode: String,
    var OperatorName: String,
    var Operatorlogo: String,
    var Description: String
)
