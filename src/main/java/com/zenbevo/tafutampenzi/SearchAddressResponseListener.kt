/*
 * Fills the location search dialog from a JSON array response: each element's display_name, lat
 * and lon become an Address in the activity's addressList, which backs a ListView whose item
 * clicks go to SearchAddressItemClickListener. An empty array or any parse failure shows the
 * not-found title instead. Both listeners share addressList, so it must not change between display
 * and click.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.volley.Response
import org.json.JSONArray

internal class SearchAddressResponseListener(
    val mainActivity: MainActivity,
    private val view: View,
    val customDialog: AlertDialog
) : Response.Listener<String> {
    override fun onResponse(response: String) {
        val tvSearchTitle = view.findViewById<TextView>(R.id.tvSearchTitle)
        tvSearchTitle.text = mainActivity.getString(R.string.choose_location)
        // The list is cleared before parsing so results from an earlier search never mix with
        // these.
        if (mainActivity.addressList.size > 0) {
            mainActivity.addressList.clear()
        }
        // A failure on any element, for example a missing lat key, jumps to the catch; entries
        // added before it stay in addressList but no adapter is set.
        try {
            val jsonArray = JSONArray(response)
            val jsonArraySize = jsonArray.length()
            if (jsonArraySize > 0) {
                for (i in 0 until jsonArraySize) {
                    val address = jsonArray.getJSONObject(i)
                    val displayName = address.getString("display_name")
                    val lat = address.getDouble("lat")
                    val lon = address.getDouble("lon")
                    mainActivity.addressList.add(Address(displayName, lat, lon))
                }
                val adapter =
                    AddressAdapter(mainActivity, mainActivity.addressList)
                val pickupAddressesListView =
                    view.findViewById<ListView>(R.id.pickupAddressesListView)
                pickupAddressesListView.adapter = adapter
                view.findViewById<ListView>(R.id.pickupAddressesListView)
                    .onItemClickListener = SearchAddressItemClickListener(this)
            } else {
                view.findViewById<TextView>(R.id.tvSearchTitle).text =
                    mainActivity.getString(R.string.location_not_found)
            }
        } catch (e: Exception) {
            view.findViewById<TextView>(R.id.tvSearchTitle).text =
                mainActivity.getString(R.string.location_not_found)
        }
    }
}
