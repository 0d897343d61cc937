// Stands in for Kotlin Android Extensions' synthetic properties: the views of R.layout.activity_my_likes
// that the app reads, looked up by id on an Activity.
package kotlinx.android.synthetic.main.activity_my_likes

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

val android.app.Activity.chatsListView: RecyclerView get() = findViewById(com.zenbevo.tafutampenzi.R.id.chatsListView)
val android.app.Activity.swipeRefreshChats: SwipeRefreshLayout get() = findViewById(com.zenbevo.tafutampenzi.R.id.swipeRefreshChats)
