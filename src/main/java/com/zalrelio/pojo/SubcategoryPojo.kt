/*
 * Read-only record of a subcategory's id, name and photo, all Strings.
 */
package com.zalrelio.pojo

data class SubcategoryPojo(val id:String,val name:String,val photo:String)
