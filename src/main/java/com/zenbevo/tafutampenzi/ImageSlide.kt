package com.zenbevo.tafutampenzi

/**
 * One photo of the profile slider, as index.php/app/userImages lists it (file name under images/userimages/).
 */
class ImageSlide(var imgId: Int, var imgName: String)
