/*
 * Click listener that asks the edit-profile activity, reached through its adapter, to change the
 * profile image.
 */
package com.pelvirix.pelvirix.components.account

import android.view.View

class EditProfileActivityRecyclerViewAdapterSetupEnumerateViewClosure(private val adapter: EditProfileActivity.RecyclerViewAdapter): View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.activity.changeProfileImage()
    }
}
