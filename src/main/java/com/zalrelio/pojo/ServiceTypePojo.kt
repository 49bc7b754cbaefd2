/*
 * Pairs a service type id with its display name.
 */
package com.zalrelio.pojo

data class ServiceTypePojo (
    var serviceTypeID:String,
    var serviceTypeName:String
    ){
    /**
     * Returns only the name, so any text built from this object omits the id.
     */
    override fun toString(): String {
        return serviceTypeName
    }
}
