/*
 * Mutable holder for one story: its text, like and comment counts, a date kept as a String, and
 * the poster's id, name and photo.
 */
package com.zenbevo.tafutampenzi

class StoryObject(
        var storyId:Int,
        var storyTitle:String,
        var storyBody:String,
        var categoryId:Int,
        var likesCount:Int,
        var commentsCount:Int,
        var storyDate:String,
        var storyUserId:Int,
        var storyUserName:String,
        var storyUserPhoto:String,
        var sex:String,
        var premiumAccount:String
)
