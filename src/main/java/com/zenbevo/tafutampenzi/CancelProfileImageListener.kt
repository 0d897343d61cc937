/*
 * Dialog button handler that cancels the profile-image dialog when it is clicked.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

class CancelProfileImageListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
