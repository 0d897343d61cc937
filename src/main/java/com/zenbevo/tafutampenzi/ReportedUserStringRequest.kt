/*
 * A Volley string request that reports a user by sending form parameters: the given reason plus
 * the reporting and reported user ids from the activity's tinyDB.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class ReportedUserStringRequest(private val activity:ChatActivity, private val reason:String, private val url:String, method:Int, requestUrl:String, listener:Response.Listener<String>, errorListener:Response.ErrorListener):StringRequest(method, requestUrl,listener, errorListener) {
 
 override fun getParams(): MutableMap<String, String> {
 
 var map = mutableMapOf<String,String>()
 
 map["reason"]=reason
 // The ids are read each time the body is built, not when the request is constructed.
 map["reportingUser"]=activity.tinyDB.getInt("userId").toString()
 map["reportedUser"]=activity.tinyDB.getInt("toUserId").toString()
 
 return map
 
 }
}
