/*
 * Click handler that opens MainActivity with the slide animation and finishes the calling
 * SuggestPeopleActivity, so back does not return to it.
 */
package com.quadelia.app;

import android.content.Intent;
import android.view.View;

public class ContinueClickListener implements View.OnClickListener
{
	final SuggestPeopleActivity activity;
	
	ContinueClickListener(SuggestPeopleActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		final Intent myIntent = new Intent( activity, MainActivity.class);
		activity.startActivity( myIntent );
		activity.overridePendingTransition( R.anim.leftoright, R.anim.rightoleft);
		activity.finish();
		}
	
}
