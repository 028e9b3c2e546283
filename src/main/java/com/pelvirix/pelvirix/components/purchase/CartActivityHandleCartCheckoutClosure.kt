/*
 * Confirmation-dialog handler that runs a cart checkout. It locks the cart list and buttons,
 * blanks the checkout button and shows the progress indicator, then sends the checkout request and
 * restores the controls in the callback. If the response's "success" entry is true, it refreshes
 * the cart and, when a "url" string is present, opens PurchaseReviewActivity with that URL. Any
 * other outcome shows a general alert, and each view that is null is skipped.
 */
package com.pelvirix.pelvirix.components.purchase

import android.content.DialogInterface
import android.content.Intent
import android.view.View

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.utilities.WebUtilities

class CartActivityHandleCartCheckoutClosure(private val activity: CartActivity) : DialogInterface.OnClickListener{

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        //Disable Interactions
        val buttonTitle = activity.checkOutButton?.text.toString()

        if (activity.recyclerView != null) {
            activity.recyclerView!!.isEnabled = false
        }

        if (activity.checkOutButton != null) {
            activity.checkOutButton!!.isEnabled = false
        }

        if (activity.closeButton != null) {
            activity.closeButton!!.isEnabled = false
        }

        if (activity.checkOutButton != null) {
            // The title read before this point is kept so the callback can put it back once the
            // request finishes.
            activity.checkOutButton!!.text = ""
        }

        if (activity.progressIndicator != null) {
            activity.progressIndicator!!.visibility = View.VISIBLE
        }

        //Submit Request To Checkout
        WebUtilities.checkoutCart(activity) {response ->
            var hasFailed = true

            //Re-enable button
            if (activity.recyclerView != null) {
                activity.recyclerView!!.isEnabled = true
            }

            if (activity.checkOutButton != null) {
                activity.checkOutButton!!.isEnabled = true
            }


            if (activity.closeButton != null) {
                activity.closeButton!!.isEnabled = true
            }

            if (activity.checkOutButton != null) {
                // Puts back the title saved before the request.
                activity.checkOutButton!!.text = buttonTitle
            }

            if (activity.progressIndicator != null) {
                activity.progressIndicator!!.visibility = View.INVISIBLE
            }

            //Process Response
            if (response != null) {
                // The comparison with true means a missing key, a null or a non-Boolean value all
                // count as failure.
                if (response["success"] == true) {
                    hasFailed = false

                    //Refresh Cart Information So Count Is Actualized
                    activity.fetchCurrentCart()

                    // A url that is missing or not a String still counts as success, so the cart
                    // is refreshed but neither a new screen nor an alert appears.
                    val targetURL = response["url"] as? String
                    if (targetURL != null) {
                        //Show WebView Screen
                        val intent = Intent(activity.applicationContext, PurchaseReviewActivity::class.java)

                        intent.putExtra("target_url", targetURL)

                        activity.startActivity(intent)

                        // The new screen slides up while the cart screen stays still.
                        activity.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                    }
                }
            }

            //Display Error If It Fails
            if (hasFailed) {
                // Shown when the response is null or its "success" is not true.
                displayGeneralAlert(activity, "Whoops!", "We're Having Trouble Checking Out Your Cart. Please Try Again.")
            }
        }
    }
}
