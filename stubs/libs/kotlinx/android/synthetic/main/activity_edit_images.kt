// Stands in for Kotlin Android Extensions' synthetic properties: the views of R.layout.activity_edit_images
// that the app reads, looked up by id on an Activity.
package kotlinx.android.synthetic.main.activity_edit_images

import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

val android.app.Activity.btnSave: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnSave)
val android.app.Activity.imgProfileOne: ImageView get() = findViewById(com.zenbevo.tafutampenzi.R.id.imgProfileOne)
val android.app.Activity.imgProfileTwo: ImageView get() = findViewById(com.zenbevo.tafutampenzi.R.id.imgProfileTwo)
val android.app.Activity.progressBar: ProgressBar get() = findViewById(com.zenbevo.tafutampenzi.R.id.progressBar)
val android.app.Activity.tvProgress: TextView get() = findViewById(com.zenbevo.tafutampenzi.R.id.tvProgress)
