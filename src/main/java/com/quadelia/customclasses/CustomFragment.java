/*
 * A fragment for one page of a paged editor. newInstance stores the page index as a string
 * argument, and onCreateView picks the page layout from that argument. Pages 0 and 1 prefill
 * editText1, and any index other than 0 to 3 gets editpage5. A content string is written to
 * instance state and read back on recreation.
 */
package com.quadelia.customclasses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quadelia.app.R;

public final class CustomFragment extends Fragment {
    private static final String KEY_CONTENT = "TestFragment:Content";
    private static int pos=0;

    /**
     * The position is stored as text under "POS", so 2 becomes "2". Build the fragment through
     * this method, because onCreateView reads that argument.
     */
    public static CustomFragment newInstance(int position,FragmentManager fm) {
        CustomFragment f = new CustomFragment();

        		Bundle bdl = new Bundle(1);
            	String pos = position+"";
            	bdl.putString("POS", pos);
            	f.setArguments(bdl);

        return f;
    }

    private String mContent = "???";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContent is restored only when a saved state holds the key; otherwise it keeps "???".
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	String pos = getArguments().getString("POS");
    	View fragmView;
    	// Matching is done on text, so position 7 or -1 falls through to editpage5.
    	if(pos.equalsIgnoreCase("0"))
    	{
        fragmView = inflater.inflate(R.layout.editpage1, container, false);
		EditText e = (EditText)fragmView.findViewById(R.id.editText1);
		e.setText("Sample Name");
    	}else if(pos.equalsIgnoreCase("1"))
    	{
    		fragmView = inflater.inflate(R.layout.editpage2, container, false);
    		EditText e = (EditText)fragmView.findViewById(R.id.editText1);
    		e.setText("09000000000");
    	}else if(pos.equalsIgnoreCase("2"))
    	{
    		fragmView = inflater.inflate(R.layout.editpage3, container, false);
    	}else if(pos.equalsIgnoreCase("3"))
    	{
    		fragmView = inflater.inflate(R.layout.editpage4, container, false);
    	}else
    	{
    		fragmView = inflater.inflate(R.layout.editpage5, container, false);
    	}
        return fragmView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }
}
