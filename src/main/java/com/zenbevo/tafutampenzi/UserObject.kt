/*
 * Mutable record of one user's profile, including location as separate latitude, longitude and
 * place-name fields, plus several counters.
 */
package com.zenbevo.tafutampenzi

class UserObject(
        var userId:Int,
        var name:String,
        var bio:String,
        var emailAddress:String,
        var sex:String,
        var dobYear:Int,
        var locLat:Double,
        var locLon:Double,
        var locName:String,
        var profileImage:String,
        var age:Int,
        var likesCount:Int,
        var premiumAccount:String,
        var lapseTime:Double,
        var viewersCount:Int
)
