/*
 * Applies the address the user picks from the search results: it saves its coordinates and name as
 * the default location in tinyDB, updates and hides the location widgets, closes the search dialog
 * and fetches users again for that place. It reaches the activity and the dialog through the
 * response listener that installed it.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

internal class SearchAddressItemClickListener(private val responseListener: SearchAddressResponseListener) :
    AdapterView.OnItemClickListener {
    /**
     * position indexes addressList, which must still match the adapter filled by the
     * response listener.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val lat = responseListener.mainActivity.addressList[position].latitude
        val lon = responseListener.mainActivity.addressList[position].longitude
        val displayName = responseListener.mainActivity.addressList[position].displayName
        responseListener.mainActivity.tinyDB.putDouble("defaultLat", lat)
        responseListener.mainActivity.tinyDB.putDouble("defaultLon", lon)
        responseListener.mainActivity.tinyDB.putString("defaultAddressName", displayName)
        val btnLocation = responseListener.mainActivity.findViewById<Button>(R.id.btnLocation)
        btnLocation.text = displayName
        btnLocation.visibility = View.GONE
        val editLocation = responseListener.mainActivity.findViewById<EditText>(R.id.editLocation)
        editLocation.setText("")
        // The search field is emptied and the keyboard hidden before the location layout is hidden
        // and the dialog closed.
        responseListener.mainActivity.hideKeyboard()
        val changeLocaLayout =
            responseListener.mainActivity.findViewById<LinearLayout>(R.id.changeLocaLayout)
        changeLocaLayout.visibility = View.GONE
        responseListener.customDialog.dismiss()
        // hasMoreUsers is set to true before the fetch, clearing any earlier false value.
        responseListener.mainActivity.hasMoreUsers = true
        responseListener.mainActivity.fetchUsers(0,displayName, false)
    }
}
