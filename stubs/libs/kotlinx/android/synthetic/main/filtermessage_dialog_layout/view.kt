// Stands in for Kotlin Android Extensions' synthetic properties: the views of R.layout.filtermessage_dialog_layout
// that the app reads, looked up by id on a View inflated from it.
package kotlinx.android.synthetic.main.filtermessage_dialog_layout.view

import android.widget.Button
import android.widget.Spinner

val android.view.View.spinnerCountry: Spinner get() = findViewById(com.zenbevo.tafutampenzi.R.id.spinnerCountry)
val android.view.View.spinnerOnlineStatus: Spinner get() = findViewById(com.zenbevo.tafutampenzi.R.id.spinnerOnlineStatus)
val android.view.View.btnSearchCountry: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnSearchCountry)
val android.view.View.btnCancelCountry: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnCancelCountry)
