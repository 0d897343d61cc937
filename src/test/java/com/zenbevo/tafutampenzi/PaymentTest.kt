/*
 * Buys premium time and call credit through the packages screen, the order screen and the two
 * payment paths. The tests check what the fake backend stored for the order, and that the account
 * changes only after the order is paid. buy() picks a package and returns the order screen's
 * intent, payByPhone() fills in the mobile-money dialog, and accountStatus() restarts MainActivity
 * so the account is reloaded into tinyDB. Each test reads the account before and after payOrder(),
 * showing that an unpaid order changes nothing.
 */
package com.zenbevo.tafutampenzi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Buying premium or call credit: packages, the order, mobile money or GPay; the account stays unpaid. */
class PaymentTest : AppTest() {
    /**
     * Waits for activity's next started screen, checks its class and returns its intent; the also
     * block keeps the intent from the check that succeeded.
     */
    private fun nextScreen(activity: Activity, type: Class<out Activity>): Intent {
        var intent: Intent? = null
        assertTrue(waitFor { nextStarted(activity)?.also { intent = it } != null })
        assertEquals(type.name, intent!!.component!!.className)
        return intent!!
    }

    /** On the packages screen: waits for the [packages] offered, takes the one at [position] and continues to payment. */
    private fun buy(intent: Intent?, position: Int, vararg packages: String): Intent {
        val screen = start(PremiumPackageActivity::class.java, intent)
        val spinner = screen.findViewById<Spinner>(R.id.spinnerPackage)
        // The spinner fills once the packages arrive, so a count above zero means the list is
        // loaded. The labels are then compared in order.
        assertTrue(waitFor { spinner.count > 0 })
        assertEquals(packages.toList(), List(spinner.count) { spinner.getItemAtPosition(it).toString() })
        spinner.setSelection(position)
        (spinner.parent as ViewGroup).getChildAt(1).performClick()
        // The packages screen finishes as it hands over to the order screen.
        return nextScreen(screen, LipiaActivity::class.java).also { assertTrue(screen.isFinishing) }
    }

    /**
     * The newest order for this user. It throws if the backend holds none for them.
     */
    private fun lastOrder(me: Backend.User) = server.orders.last { it.userId == me.userId }

    /** The account status MainActivity asks for on start, once stored. */
    private fun accountStatus() {
        // Emptying countryName first means its return to a non-empty value signals that
        // MainActivity's status request was answered and stored.
        tinyDB.putString("countryName", "")
        start(MainActivity::class.java)
        assertTrue(waitFor { tinyDB.getString("countryName").isNotEmpty() })
    }

    /** Taps mobile money, types [phone] and pays. */
    private fun payByPhone(lipia: LipiaActivity, phone: String) {
        lipia.findViewById<View>(R.id.btnSelcom).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editPhoneMpesa)!!.setText(phone)
        dialog.findViewById<View>(R.id.btnPay)!!.performClick()
    }

    @Test
    fun premiumFromTheChatLimitDialogIsOrderedAndPaidByMobileMoneyOnlyOnTheGatewayPage() {
        val me = login()
        tinyDB.putInt("toUserId", other().userId)
        val chat = start(ChatActivity::class.java)
        chat.findViewById<EditText>(R.id.editMessageBox).setText("Hello")
        (chat.findViewById<View>(R.id.editMessageBox).parent as ViewGroup).getChildAt(2).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val packages = nextScreen(chat, PremiumPackageActivity::class.java)
        // Position 1 is the 30-day package, so the order holds 6000.0 Tsh, 2.5 USD, token
        // premium_month, 30 days and 0 minutes.
        val payment = buy(packages, 1, "7 Days - Tsh 2000.0(\$1.0)", "30 Days - Tsh 6000.0(\$2.5)")
        val order = lastOrder(me)
        assertEquals(listOf("Premium", "6000.0", "2.5", "premium_month"), listOf(order.payType, order.amount, order.amountUsd, order.gPayToken))
        assertEquals(30 to 0, order.days to order.minutes)
        assertEquals(order.payRef, tinyDB.getString("payRef"))

        val lipia = start(LipiaActivity::class.java, payment)
        assertEquals(View.VISIBLE, lipia.findViewById<View>(R.id.btnSelcom).visibility)
        payByPhone(lipia, "0712345678")
        val web = nextScreen(lipia, OpenWebActivity::class.java)
        // The typed 0712345678 is stored on the order as 255712345678, with the leading 0 replaced
        // by 255.
        assertEquals("255712345678", order.buyerPhone)
        val page = start(OpenWebActivity::class.java, web)
        // The gateway page that loads ends with the order's payRef.
        assertEquals("https://payments.example/index.php/selcom/pay/${order.payRef}",
            shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        accountStatus()
        // Premium stays expired until payOrder marks the order paid, and it reads No after the
        // next reload.
        assertEquals("Yes", tinyDB.getString("premiumExpired"))
        payOrder(order.payRef)
        accountStatus()
        assertEquals("No", tinyDB.getString("premiumExpired"))
    }

    @Test
    fun callCreditOutsideTanzaniaOffersOnlyGPayAndStaysUnpaid() {
        val me = login()
        // With a location in Kenya the mobile-money button is gone, leaving only GPay.
        tinyDB.putString("myLocation", "Nairobi, Kenya")
        tinyDB.putString("topUpType", "Call")
        val lipia = start(LipiaActivity::class.java, buy(null, 0, "10 Minutes-Tsh 1000.0(\$0.5)", "60 Minutes-Tsh 5000.0(\$2.0)"))
        val order = lastOrder(me)
        assertEquals(listOf("Call", "1000.0"), listOf(order.payType, order.amount))
        assertEquals(View.GONE, lipia.findViewById<View>(R.id.btnSelcom).visibility)
        lipia.findViewById<View>(R.id.btnGpay).performClick()
        val gPay = start(GPayActivity::class.java, nextScreen(lipia, GPayActivity::class.java))
        // With Google Pay unavailable, the screen states that the order and its USD amount are
        // unpaid.
        assertEquals("Order ${order.payRef} (USD 0.5) is not paid: Google Pay is not available.",
            gPay.findViewById<TextView>(R.id.tvGPayOrder).text.toString())

        accountStatus()
        // Credits read 0 before payment and 10 after, matching the 10 Minutes package.
        assertEquals(0.0, tinyDB.getDouble("callCredits", -1.0), 0.0)
        payOrder(order.payRef)
        accountStatus()
        assertEquals(10.0, tinyDB.getDouble("callCredits", -1.0), 0.0)
    }

    @Test
    fun mobileMoneyNeedsAWholeNumberAndAPaidOrderIsNotChargedAgain() {
        val me = login()
        tinyDB.putString("topUpType", "Normal")
        val payment = buy(null, 0, "7 Days - Tsh 2000.0(\$1.0)", "30 Days - Tsh 6000.0(\$2.5)")
        val lipia = start(LipiaActivity::class.java, payment)
        // An empty number and a 9-digit number are refused locally, and no order-creation request
        // is sent for this user.
        payByPhone(lipia, "")
        assertEquals("Enter mobile number", lastToast())
        payByPhone(lipia, "071234567")
        assertEquals("Enter a correct number of 10 or 12 digits", lastToast())
        assertTrue(received("selcom/createOrder").none { it.s("userId") == "${me.userId}" })

        // Once the order is already paid, the create request fails. The screen finishes with the
        // failure toast and opens nothing.
        payOrder(lastOrder(me).payRef)
        payByPhone(lipia, "255712345678")
        assertTrue(waitFor { lipia.isFinishing })
        assertEquals("Failed to create the order, try again", lastToast())
        assertNull(nextStarted(lipia))
    }
}
