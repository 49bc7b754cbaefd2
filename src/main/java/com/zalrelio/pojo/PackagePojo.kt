/*
 * Holds a package's ID, name and amount as Strings.
 */
package com.zalrelio.pojo

data class PackagePojo (
    var ID:String,
    var Name:String,
    var amount:String
){
    /**
     * Yields just Name in place of the generated data-class text.
     */
    override fun toString(): String {
        return Name
    }
}
