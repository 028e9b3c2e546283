/*
 * Runnable that asks whether to remove an item from the cart. Both buttons change the shared
 * payload map and pass it to updateCart: Remove sets action to "remove", and Cancel sets quantity
 * to 1.
 */
package com.pelvirix.pelvirix.components.purchase

import android.app.AlertDialog

class CartActivityUpdateCartPayloadClosure (private var activity: CartActivity,
                                            private var payload: HashMap<String, Any>): Runnable {
    override fun run() {
        var confirm = AlertDialog.Builder(activity)

        // Back presses and outside taps can't close the dialog, so one of the two updates is
        // always sent.
        confirm.setCancelable(false)
        confirm.setTitle("Remove Asset?")
        confirm.setMessage("Are You Sure You Want To Remove This Asset From Your Cart?")
        confirm.setPositiveButton("Remove", { dialog, _ ->
            payload["action"] = "remove"
            activity.updateCart(payload)
            dialog.dismiss()
        })
        confirm.setNegativeButton("Cancel", { dialog, _ ->
            payload["quantity"] = 1
            activity.updateCart(payload)
            dialog.dismiss()
        })
        confirm.create().show()
    }
}
