// Stand-in for PhotoView (PhotoView): a plain ImageView (no pinch zoom) for layouts.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)
