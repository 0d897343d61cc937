// Stands in for Kotlin Android Extensions' synthetic properties: the views of R.layout.activity_write_message
// that the app reads, looked up by id on an Activity.
package kotlinx.android.synthetic.main.activity_write_message

import android.widget.Button
import android.widget.EditText
import com.google.android.gms.ads.AdView

val android.app.Activity.editTitle: EditText get() = findViewById(com.zenbevo.tafutampenzi.R.id.editTitle)
val android.app.Activity.editBody: EditText get() = findViewById(com.zenbevo.tafutampenzi.R.id.editBody)
val android.app.Activity.adViewWriteMsg: AdView get() = findViewById(com.zenbevo.tafutampenzi.R.id.adViewWriteMsg)
val android.app.Activity.btnSend: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnSend)
