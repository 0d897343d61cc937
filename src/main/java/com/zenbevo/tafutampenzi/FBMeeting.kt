/*
 * A plain mutable holder for counts, status, owner id, message and joined text.
 */
package com.zenbevo.tafutampenzi

class FBMeeting(
 var numberUsers:Int,
 var status:String,
 var ownerId:Int,
 var likesCount:Int,
 var message:String,
 var subscribers:Int,
 var joined:String
 )
