package com.zenbevo.tafutampenzi

/**
 * A place found by the address search.
 */
class Address(var displayName: String, var latitude: Double, var longitude: Double)
