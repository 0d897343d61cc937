/*
 * Wraps a single Int year value in a mutable holder.
 */
package com.zenbevo.tafutampenzi

class DobYear(var yearName:Int)
