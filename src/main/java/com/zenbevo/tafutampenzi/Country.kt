/*
 * Holds one country's id, name, phone code and ISO code.
 */
package com.zenbevo.tafutampenzi

class Country(
 var countryId:Int,
 var countryName:String,
 var phoneCode:String,
 var iso:String)
