/*
 * Dialog-button listener that does nothing when clicked, so pressing its button starts no action.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.DialogInterface;

class FragmentPeople2$24$2 implements android.content.DialogInterface.OnClickListener {

    final FragmentPeople2$24 this$1;

    FragmentPeople2$24$2(FragmentPeople2$24 fragmentpeople2$24) {
        this$1 = fragmentpeople2$24;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
