package com.zenbevo.tafutampenzi

class Config{
 val baseUrl = "http://backend.example/"
 companion object{
 const val baseUrl = "http://backend.example/"
 }
}
