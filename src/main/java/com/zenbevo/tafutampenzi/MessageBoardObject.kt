/*
 * Holds one message board entry as a mutable record combining the poster's profile details, the
 * message's id, date, title and body, map coordinates, and chat preferences including an age
 * range.
 */
package com.zenbevo.tafutampenzi

class MessageBoardObject(var userId:Int, var name:String, var bio:String, var emailAddress:String, var sex:String,
                         var dobYear:Int, var locName:String, var countryIso:String, var profileImage:String,

                         var age:Int, var likesCount:Int, var premiumAccount:String,var lapseTime:Double,
                         var sexOrientation:String, var maritalStatus:String,

                         var messageDate:String, var messageTitle:String,var messageBody:String, var messageId:Int,
                         var locLat:Double,var locLon:Double, var chatUserType:String,var chatSex:String,
                         var chatAgeMin:Int, var chatAgeMax:Int)
