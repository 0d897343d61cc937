/*
 * Chat message holder whose fields are nullable vars with zero or empty defaults, set by either
 * the no-argument or the four-argument constructor.
 */
package com.zenbevo.tafutampenzi

class Message {
    var senderId: Int? = 0
    var messageBody: String? = ""
    var messageDate: Long? = 0
    var imgUrl: String? = ""

    constructor() {}
    constructor(imgUrl: String?, messageDate: Long?, senderId: Int?, messageBody: String?) {
        this.imgUrl = imgUrl
        this.messageDate = messageDate
        this.senderId = senderId
        this.messageBody = messageBody
    }
}
