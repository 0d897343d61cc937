// Stands in for Kotlin Android Extensions' synthetic properties: the views of R.layout.activity_lipia
// that the app reads, looked up by id on an Activity.
package kotlinx.android.synthetic.main.activity_lipia

import android.widget.Button

val android.app.Activity.btnSelcom: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnSelcom)
val android.app.Activity.btnGpay: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnGpay)
