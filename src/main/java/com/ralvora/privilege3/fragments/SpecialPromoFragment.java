/*
 * Shows a single promo screen for the title passed in the arguments. The poster is loaded into an
 * image view that is resized on small screens, and a fixed message and a continue button sit below
 * it. Continue goes to the movie list, and onBackPressed returns true in every case.
 */
package com.ralvora.privilege3.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.network.ImageLoader;
import com.ralvora.privilege3.network.data.BaseItem;

public class SpecialPromoFragment extends PMFragment implements View.OnClickListener {

    /**
     * Key for the promo BaseItem, read with getArguments().get and cast, so the stored value must
     * be a BaseItem.
     */
    public static final String PROMO_CONTENT_KEY = "pm.PROMO_CONTENT";
    
    
    /***********************************************************************************
     * Initialisation
     * <p>
     * <p>
     **********************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // create the view to display.
        View v = inflater.inflate(R.layout.special_promo, null);

        BaseItem movieItem = (BaseItem) getArguments().get(PROMO_CONTENT_KEY);

        ImageView poster = (ImageView) v.findViewById(R.id.poster_image);
        // Tagged with 0, the same value passed as the index to queueImageRequest below.
        poster.setTag(0);
        
        // grab the metrics to work out the current dp size of the image so we can get the correct aspect ratio
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) poster.getLayoutParams();
        // Sizes are given in dp and multiplied by density. For example, at density 1.5 a narrow
        // portrait screen gets a 330x495px poster, and a landscape screen under 800px wide gets
        // 135x202px. Larger screens keep the layout's size.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	if (metrics.widthPixels < 500) {
        		params.width = (int) (220 * metrics.density);
        		params.height = (int) (330 * metrics.density);
        	}
        } else if (metrics.widthPixels < 800) {
        	params.width = (int) (90 * metrics.density);
        	params.height = (int) (135 * metrics.density);
        }
        // No fallback text view is passed, unlike the grid rows.
        ImageLoader.queueImageRequest(getActivity(), poster, null, 0, movieItem.mThumbnailUrl, getCacheId(movieItem, movieItem.mThumbnailUrl));

        String promoMessage = StringManager.getString(StringManager.ID.the_blacklist);
        TextView promoMessageView = (TextView) v.findViewById(R.id.message_text);
        promoMessageView.setText(promoMessage);

        String promoButtontext = StringManager.getString(StringManager.ID.continue_on);
        Button promoButton = (Button) v.findViewById(R.id.continue_button);
        promoButton.setText(promoButtontext);
        v.findViewById(R.id.continue_button).setOnClickListener(this);

        ((PMMainActivity) getActivity()).hideLoadingOverlay();
        
        return v;
    }

	@Override
	public void onClick(View src) {
		
		// goto home list
		((PMMainActivity) getActivity()).gotoMovieList();
	}
	
	/***********************************************************************************
     * Back Pressed
     **********************************************************************************/
    public boolean onBackPressed() {
    	// Returns true whatever the state.
    	return true;
    }

}
