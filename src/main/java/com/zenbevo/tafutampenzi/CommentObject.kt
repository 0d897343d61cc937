/*
 * Holds one comment on a story, together with its author's name, sex and profile image.
 */
package com.zenbevo.tafutampenzi

class CommentObject(
 var commentId:Int,
 var commentBody:String,
 var commentDate:String,
 var commentStoryId:Int,
 var commentUserId:Int,
 var userProfileImg:String,
 var userSex:String,
 var userName:String)
