/*
 * Mutable chat message record; every field has a default, allowing no-argument construction.
 */
package com.zenbevo.tafutampenzi

class MessageObject
(var fbKey: String? = "", var imgUrl:String? = "", var messageDate:Long? = 0,
 var senderId:Int? = 0, var messageBody:String? = "")
