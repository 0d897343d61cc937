/*
 * One row of the user's chat list, as index.php/app/myChats returns it.
 */
package com.zenbevo.tafutampenzi

class Chat(var chatId: Int, var userName: String, var profilePic: String, var theUserId: Int,
           var lastUpdate: String, var locLat: Double, var locLon: Double, var locName: String) {
}
