/*
 * Mutable holder pairing a view id with user details, count and update text.
 */
package com.zenbevo.tafutampenzi

class ProfileViewer(var viewId: Int, var userName: String, var profilePic: String, var theUserId: Int,
                    var viewsCount: Int,var lastUpdate: String) {
}
