/*
 * Holds one package record (id, days, fee, USD fee, minutes and pay token), all set together
 * through the single constructor and still mutable afterwards.
 */
package com.zenbevo.tafutampenzi

class AccountPackage {
    var packageId: Int = 0
    var days: Int = 0
    var fee: Double = 0.toDouble()
    var feeUsd: Double = 0.toDouble()
    var minutes: Int = 0
    var payToken: String =""

    constructor(packageId: Int, days: Int, fee: Double, feeUsd: Double, minutes: Int, payToken: String) {
        this.packageId = packageId
        this.days = days
        this.fee = fee
        this.feeUsd = feeUsd
        this.minutes = minutes
        this.payToken = payToken
    }
}
