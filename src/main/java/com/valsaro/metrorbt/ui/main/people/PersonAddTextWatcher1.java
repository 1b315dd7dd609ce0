/*
 * Keeps a dialog's positive button enabled only while both the name and phone-number fields hold
 * text, rechecking after each edit to the field it watches.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

class PersonAddTextWatcher1 implements TextWatcher {
	final GroupActivity activity;
	final EditText etName;
	final EditText etPhoneNumber;
	final Button btnPositive;

	PersonAddTextWatcher1(GroupActivity activity, EditText etName, EditText etPhoneNumber, Button btnPositive) {
		this.activity = activity;
		this.etName = etName;
		this.etPhoneNumber = etPhoneNumber;
		this.btnPositive = btnPositive;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both fields are checked, not only the edited one, so the same logic works on either
		// field. Whitespace counts as text.
		if (this.etName.getText() != null && this.etName.getText().length() > 0
				&& this.etPhoneNumber.getText() != null && this.etPhoneNumber.getText().length() > 0) {
			this.btnPositive.setEnabled(true);
		} else {
			this.btnPositive.setEnabled(false);
		}
	}
}
