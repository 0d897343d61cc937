// Stands in for Kotlin Android Extensions' synthetic properties: the views of R.layout.activity_read_story
// that the app reads, looked up by id on an Activity.
package kotlinx.android.synthetic.main.activity_read_story

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView

val android.app.Activity.editTextComment: EditText get() = findViewById(com.zenbevo.tafutampenzi.R.id.editTextComment)
val android.app.Activity.adViewReadStory: AdView get() = findViewById(com.zenbevo.tafutampenzi.R.id.adViewReadStory)
val android.app.Activity.btnPostComment: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnPostComment)
val android.app.Activity.btnLikeStory: Button get() = findViewById(com.zenbevo.tafutampenzi.R.id.btnLikeStory)
val android.app.Activity.tvLikesCont: TextView get() = findViewById(com.zenbevo.tafutampenzi.R.id.tvLikesCont)
val android.app.Activity.commentsListView: RecyclerView get() = findViewById(com.zenbevo.tafutampenzi.R.id.commentsListView)
val android.app.Activity.tvStoryBody: TextView get() = findViewById(com.zenbevo.tafutampenzi.R.id.tvStoryBody)
