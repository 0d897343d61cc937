package com.zenbevo.tafutampenzi

/**
 * A live-room comment as stored under StreamChats/Streaming<meetingId>. The defaults give the
 * no-arg constructor the database fills it through.
 */
class ChatObject(
    var userId: Int = 0,
    var name: String = "",
    var message: String = "",
    var imageUrl: String = "",
    var isPremium: String = "",
    var sex: String = ""
)
