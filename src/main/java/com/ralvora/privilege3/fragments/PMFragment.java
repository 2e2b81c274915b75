/*
 * Base class for the screen fragments. Each instance is retained across configuration changes.
 * Both onCreate and onCreateView switch the host PMMainActivity's options on or off to match login
 * state, so the host must be a PMMainActivity. onCreateView returns null, leaving subclasses to
 * inflate their own views; getCacheId derives an image cache key from a movie id and an image URL.
 */
package com.ralvora.privilege3.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.network.data.BaseItem;

public class PMFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance( true );

        if( ((PMMainActivity) getActivity()).isLoggedIn() )  {
            ((PMMainActivity) getActivity()).enableOptions();
        }
        else {
            ((PMMainActivity) getActivity()).disableOptions();
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// options are only available once logged in
		if( ((PMMainActivity) getActivity()).isLoggedIn() )  {
			((PMMainActivity) getActivity()).enableOptions();
		}
		else {
			((PMMainActivity) getActivity()).disableOptions();
		}
		
		return null;
	}

	// generates something like 273433_fbmt9182
	String getCacheId( BaseItem movieItem, String packShotUrl )  {
		// The bare movie id is the fallback key. It is kept when the URL is null or has no dot
		// after its last slash, because substring then throws and the catch leaves the key
		// unchanged.
		String cacheId = movieItem.mMovieId + "";
		
		try {
			// With no slash, start is -1 and the name begins at index 0; for example, "abc.png"
			// gives movieId_abc.
			int start = packShotUrl.lastIndexOf("/");
			int end = packShotUrl.lastIndexOf(".");
			cacheId = movieItem.mMovieId + "_" + packShotUrl.substring(start+1, end);
		}
		catch( Exception e ) {
			
		}

		return cacheId;
	}

}
