/*
 * Supplies list rows for Address items, each showing the address name and its straight-line
 * distance from a position stored in TinyDB under myLat and myLon. getView inflates a row, fills
 * its text views and hides the latitude and longitude views, so only the name and distance show.
 */
package com.zenbevo.tafutampenzi

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class AddressAdapter : BaseAdapter {
    private val dataSource: ArrayList<Address>
    private val inflater: LayoutInflater
    private val context: Context
    var tinyDB: TinyDB

    constructor(context: Context, dataSource: ArrayList<Address>) {
        this.context = context
        this.dataSource = dataSource
        inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        tinyDB = TinyDB(context)
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val rowView = inflater.inflate(R.layout.list_item_address, parent, false)


        var latitude: Double = dataSource.get(position).latitude
        var longitude: Double = dataSource.get(position).longitude


        // address name
        val addressNameTextView = rowView.findViewById(R.id.tvAddressName) as TextView
        val address = dataSource.get(position)
        addressNameTextView.text = address.displayName


        //latitude
        val latitudeTextView = rowView.findViewById(R.id.tvLatitude) as TextView
        latitudeTextView.text = latitude.toString()


        //longitude
        val longitudeTextView = rowView.findViewById(R.id.tvLongitude) as TextView
        longitudeTextView.text = longitude.toString()

        latitudeTextView.visibility = View.GONE
        longitudeTextView.visibility = View.GONE

        // Missing keys fall back to 0.0, so with no stored position the distance is measured from
        // latitude 0, longitude 0.
        val myLat = tinyDB.getDouble("myLat",0.0)
        val myLon = tinyDB.getDouble("myLon",0.0)
        val distance = getDistanceBetweenTwoPoints(myLat, myLon, latitude, longitude)
        val distanceTextView = rowView.findViewById(R.id.tvDistance) as TextView
        // Two decimals in the default locale, so 3.14159 km shows as "Distance: 3.14Km", and some
        // locales use a comma as the separator.
        val distanceDigit = String.format("%.2f", distance)
        distanceTextView.text = "Distance: ${distanceDigit}" + "Km"

        return rowView
    }


    // distance in kilometres
    private fun getDistanceBetweenTwoPoints(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Float {
        // distanceBetween writes metres to results[0], and dividing by 1000 gives kilometres, so
        // 2500 m becomes 2.5.
        val results = FloatArray(2)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0] / 1000
    }
}
