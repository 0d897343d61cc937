/*
 * Pairs an integer image id with a name string; nothing is validated.
 */
package com.zenbevo.tafutampenzi

class UserImage(
        var imgId:Int,
        var imgName:String
        )
