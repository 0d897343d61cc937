/*
 * A Volley string request for a user's last-seen time, sending the stored toUserId as the userId
 * parameter.
 */
package com.zenbevo.tafutampenzi

import android.widget.TextView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UserLastSeenStringRequest(private val activity:ChatActivity,private val url:String,private val tvName:TextView,method:Int,requestUrl:String,listener:Response.Listener<String>,errorListener:Response.ErrorListener):StringRequest(method,requestUrl,listener,errorListener) {
 
 override fun getParams(): MutableMap<String, String> {
 
 var map = mutableMapOf<String,String>()
 
 // Volley sends params only in POST or PUT bodies, so a GET would leave them out.
 map["userId"]=activity.tinyDB.getInt("toUserId").toString()
 
 return map
 
 }
}
