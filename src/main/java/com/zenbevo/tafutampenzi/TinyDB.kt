package com.zenbevo.tafutampenzi

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's key-value store over the default SharedPreferences. A missing key reads as 0, "",
 * false or the given default.
 */
class TinyDB(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    // Doubles are kept as their string form, as SharedPreferences holds no Double.
    fun getDouble(key: String, defaultValue: Double): Double =
        preferences.getString(key, null)?.toDoubleOrNull() ?: defaultValue

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun putDouble(key: String, value: Double) = preferences.edit().putString(key, value.toString()).apply()
}
