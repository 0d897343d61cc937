/*
 * Exposes the same base URL both as an instance property and as a compile-time constant.
 */
package com.zenbevo.tafutampenzi

class Config{
 val baseUrl = "https://backend.example/"
 companion object{
 const val baseUrl = "https://backend.example/"
 }
}
