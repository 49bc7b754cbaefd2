/*
 * Pairs a service name with an Int icon; both fields are mutable.
 */
package com.zalrelio.pojo

data class ServicePojo(

        var ServiceName:String,
        var ServiceIcon:Int

)
