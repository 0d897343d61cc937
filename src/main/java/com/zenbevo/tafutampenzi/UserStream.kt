/*
 * Mutable record of one stream entry, which has both an Int recordId and a separate String
 * streamId.
 */
package com.zenbevo.tafutampenzi

class UserStream(
        var recordId:Int,
        var userName:String,
        var profilePic:String,
        var theUserId:Int,
        var streamDate:String,
        var locLat:Double,
        var locLon:Double,
        var locName:String,
        var streamId:String,
        var numberViewers:Int
)
