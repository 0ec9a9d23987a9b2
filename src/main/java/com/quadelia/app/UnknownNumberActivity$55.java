package com.quadelia.app;

import android.text.Editable;
import android.text.TextWatcher;

import com.quadelia.models.contactModel;
import com.quadelia.singletons.databank;

/**
 * Saves the compose box as a draft on every keystroke.
 */
class UnknownNumberActivity$55 implements TextWatcher
{
  final UnknownNumberActivity activity;

  UnknownNumberActivity$55(UnknownNumberActivity activity)
  {
    this.activity = activity;
  }

  public void afterTextChanged(Editable editable)
  {
  }

  public void beforeTextChanged(CharSequence text, int start, int count, int after)
  {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    this.activity.s_global = s.toString();
    contactModel cm = databank.getInstance(this.activity.getApplication()).getCurrentContact();
    // drafts are keyed by user name for registered contacts, by mobile number otherwise
    if (cm.getType().equalsIgnoreCase("REG"))
      this.activity.editor.putString("omtdraft" + cm.getUserName(), s.toString());
    else
      this.activity.editor.putString("omtdraft" + cm.getMobile(), s.toString());
    // Committed synchronously per change so the draft survives the activity being killed
    // mid-typing.
    this.activity.editor.commit();
  }
}
