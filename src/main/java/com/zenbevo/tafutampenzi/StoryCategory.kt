/*
 * Holds an integer category id paired with a name string; both fields are mutable.
 */
package com.zenbevo.tafutampenzi

class StoryCategory(
        var categoryId:Int,
        var categoryName:String
)
