// Stands in for Kotlin Android Extensions' synthetic properties: the views of R.layout.activity_chat
// that the app reads, looked up by id on an Activity.
package kotlinx.android.synthetic.main.activity_chat

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

val android.app.Activity.chatsListView: RecyclerView get() = findViewById(com.zenbevo.tafutampenzi.R.id.chatsListView)
val android.app.Activity.btnSendImage: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnSendImage)
val android.app.Activity.banner_container: LinearLayout get() = findViewById(com.zenbevo.tafutampenzi.R.id.banner_container)
val android.app.Activity.uploadingLayout: LinearLayout get() = findViewById(com.zenbevo.tafutampenzi.R.id.uploadingLayout)
val android.app.Activity.imagePreview: ImageView get() = findViewById(com.zenbevo.tafutampenzi.R.id.imagePreview)
val android.app.Activity.uploadProgressBar: ProgressBar get() = findViewById(com.zenbevo.tafutampenzi.R.id.uploadProgressBar)
val android.app.Activity.tvUploadStatus: TextView get() = findViewById(com.zenbevo.tafutampenzi.R.id.tvUploadStatus)
