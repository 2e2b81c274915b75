/*
 * Lets the user pick titles from a grid and spend download credits on them. onCreate queues a
 * movie list request. Its reply counts the unredeemed titles into availableToRedeem and then
 * queues a credit request, whose reply sets the activity's download count and refreshes the grid.
 * Ticking and unticking checkboxes edits moviesSelected, which the adapter, the header counter and
 * the confirm button all read. Confirming sends a redeem request built from that list. Its reply
 * leads either to the special promo for the first auto-redeem id or back to the movie list.
 */
package com.ralvora.privilege3.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.MovieDetailsRetrievalThread;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.fragments.listeners.OnDismissedListener;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;
import com.ralvora.privilege3.network.ImageLoader;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.GetDownloadCreditRequest;
import com.ralvora.privilege3.network.data.MovieListRequest;
import com.ralvora.privilege3.network.data.RedeemParentProductsRequest;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;

public class RedeemMoviesFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	
	/**
	 * Argument key for a serializable list of parent ids; onCreateView reads it into redeemed, and
	 * it may be absent, leaving redeemed null.
	 */
	public static final String AUTO_REDEEM_PARENTS = "pm.AUTO_REDEEM_PARENTS";
	
	/**
	 * Replaced whole by the movie list reply. The adapter reads this field by position, so the
	 * index stored in each poster's tag maps straight into it.
	 */
	public List<BaseItem>			moviesList		= new ArrayList<BaseItem>();
	MoviesAdapter					adapter			= null;
	/**
	 * Set in onCreateView from orientation (3 in portrait, 5 otherwise) and read by the adapter to
	 * find the first and last rows when setting margins.
	 */
	int								numColumns;
	ArrayList<CheckBox>				boxes			= new ArrayList<CheckBox>();
	/**
	 * Titles the user has ticked. The checkbox listener adds and removes entries, and updateList
	 * adds without duplicates. Its size is compared with the available downloads to block further
	 * ticks and to show the confirm button, and the redeem request is built from it.
	 */
	public List<BaseItem>			moviesSelected	= new ArrayList<BaseItem>();
	/**
	 * Recounted from titles whose hasBeenRedeemed is false; for example 10 titles with 4 redeemed
	 * gives 6.
	 */
	int								availableToRedeem	= 6; // default value, replaced once the movie list arrives
	/**
	 * Only the first entry is ever looked up, after narrowing it to int, against each title's
	 * mMovieId.
	 */
	public List<Long>				redeemed; // parent ids of titles to auto redeem
	
	/***********************************************************************************
	 * Creation
	 * <p>
	 * <p>
	 **********************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The overlay shown next stays up until the credit reply, the empty-list path or a failure
    	// popup hides it.
    	super.onCreate(savedInstanceState);
        ((PMMainActivity) getActivity()).showLoadingOverlay();

        // request the movie list in the current language
        ((PMMainActivity) getActivity()).hideShadow();
        // The list is fetched in the language for the device locale.
        String lang = LocationHelper.getLanguageForLocale(getActivity());
        MovieListRequest req = new MovieListRequest(getActivity(), lang);
        // Routes the reply to receivedResponse, which chains the credit request.
        req.responseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(req);
    }
    
	/***********************************************************************************
	 * View Creation
	 * <p>
	 * <p>
	 **********************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so the layout's root attributes are not resolved against a
		// container.
		View view = inflater.inflate(R.layout.redeem_movies, null);
        
        // re-show the header
        ((PMMainActivity) getActivity()).hideShadow();
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        
        // A missing key yields null, which the later checks on redeemed allow for; getArguments
        // itself must not be null here.
        redeemed = (ArrayList<Long>) this.getArguments().getSerializable(AUTO_REDEEM_PARENTS);
       
    	// work out how many selected items we need to display
    	int avail = ((PMMainActivity) getActivity()).getAvailableDownloads(); 
    	
        // Read in pixels, then divided by fontScale below so the size set in pixels does not
        // follow the user's font scale; for example, 30px at fontScale 1.5 becomes 20px.
        float defaultTextSize = getActivity().getResources().getDimension(R.dimen.redeem_text_size);
        defaultTextSize /= getActivity().getResources().getConfiguration().fontScale;
        
        // update the header text showing how many titles we've selected / need to select
        String headerText = StringManager.getString(StringManager.ID.select_your_titles);
        headerText = String.format(headerText, avail - moviesSelected.size());
        
        TextView underHeaderText = (TextView) view.findViewById(R.id.titles_selected);
        headerText = StringManager.getString(StringManager.ID.movies_selected);
        // Fills the counter with the selected count and the available downloads, for example "0"
        // and "3".
        headerText = String.format(headerText, moviesSelected.size(), avail);
        underHeaderText.setText(headerText);
        underHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        
        // update the header text
        headerText =  StringManager.getString(StringManager.ID.select_your_movies);
        TextView mainHeaderText = (TextView) view.findViewById(R.id.header_text);
        mainHeaderText.setText(headerText);
        
        // setup the redeem button but don't display it yet
        Button redeemButton = (Button) view.findViewById(R.id.redeem_button);
        // The button is wired now, but its visibility is left to enableRedeemButton.
        redeemButton.setText(StringManager.getString(StringManager.ID.confirm));
        redeemButton.setOnClickListener(this);
        
        // setup the grid
        GridView grid = (GridView) view.findViewById(R.id.grid);
        // Portrait shows 3 posters per row and landscape shows 5; the adapter's margin rules
        // depend on this value.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)	numColumns = 3;
        else numColumns = 5;
        grid.setNumColumns(numColumns);
        // Kept in a field so onResume and the credit reply can call notifyDataSetChanged.
        grid.setAdapter(adapter = new MoviesAdapter());
               
        // hide the options whilst redeeming
        ((PMMainActivity) getActivity()).disableOptions();
        
        // Applies the same visibility rule that is used after each tick, in case the selection
        // already meets the limit when the view is rebuilt.
        enableRedeemButton(view);
        
        view.findViewById(R.id.info_button).setOnClickListener(this);
        
		return view;
	}
	
	/***********************************************************************************
	 * Lifecycle
	 * <p>
	 * <p>
	 **********************************************************************************/
	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws the grid and the counter so that titles added through updateList while the
		// fragment was paused show as ticked.
		adapter.notifyDataSetChanged();
		
		// update the header text showing how many titles we've selected / need to select
        TextView underHeaderText = (TextView) getView().findViewById(R.id.titles_selected);
        String headerText = StringManager.getString(StringManager.ID.movies_selected);
        headerText = String.format(headerText, moviesSelected.size(), ((PMMainActivity) getActivity()).getAvailableDownloads());
        underHeaderText.setText(headerText);
                
        enableRedeemButton(getView());
	}
	
	/**
	 * Adds only when the title is absent, which keeps moviesSelected free of duplicates. It does
	 * not touch the UI; onResume does that.
	 */
	public void updateList(BaseItem item) {
		if (!moviesSelected.contains(item))	moviesSelected.add(item);
	}
	
	/***********************************************************************************
	 * Click Listener
	 **********************************************************************************/
	@Override
	public void onClick(View view) {
		
		// Dispatches on view id: the confirm button, a poster in the grid, or the info button.
		switch(view.getId()) {
		
			
			case R.id.redeem_button:
		        // display confirmation popup. Follow onwards in the callback
		        PopupInfo popupInfo = new PopupInfo();
		        popupInfo.mHeaderId = StringManager.ID.confirm;
		        popupInfo.mNegativeId = StringManager.ID.cancel;
		        popupInfo.mPositiveId = StringManager.ID.confirm;
		        popupInfo.mBodyIds.add(StringManager.ID.redeem_credits_new);
		        
		        // Joins the titles for the popup body. For A, B and C the loop builds "A, " then
		        // "A, B" then "A, B & C". For two titles it gives "A & B". An empty selection
		        // yields an empty string.
		        if (moviesSelected.size() != 1) {
		        	String movies = "";
		        	for (int i = 0; i < moviesSelected.size(); i++) {
		        		if (moviesSelected.size() - 1 == i) movies = movies + " & ";
		        		movies = movies + moviesSelected.get(i).mTitle;
		        		if (i < moviesSelected.size() - 2) movies = movies + ", ";
		        	}
		        	popupInfo.mBodyParts.add(movies);
		        } else {
		        	// A single title is shown on its own, without separators.
		        	popupInfo.mBodyParts.add(moviesSelected.get(0).mTitle);
		        }
		       
		 
		        // Runs only when the user confirms in the popup; cancel does nothing further.
		        OnPopupClickListener positiveListener = new OnPopupClickListener() {
		
		            @Override
		            public void onClick(View view) {
		
		                // positive button clicked. shows a loading overlay whilst it contacts the server
		                String params = "";
		                for (int i = 0; i < moviesSelected.size(); i++) {
		                	// Each selected id is followed by "-1,", so ids 12 and 34 give
		                	// "12-1,34-1," with a trailing comma.
		                	params += moviesSelected.get(i).mMovieId + "-1,";
		                }
	
		                RedeemParentProductsRequest req = new RedeemParentProductsRequest(getActivity(), params);
		                // The reply lands in receivedResponse's RedeemParentProductsRequest
		                // branch.
		                req.responseListener = RedeemMoviesFragment.this;
		                ((PMMainActivity) getActivity()).showLoadingOverlay();
		                NetworkManager.getInstance().queueNetworkRequest(req);
		            }
		        };
		
		        // display confirmation popup. Follow onwards in the callback
		        ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, null, positiveListener);
		        break;
		        
		    case R.id.movie_poster_image:
		    	
		    	// The adapter stores the grid position in this tag, so it indexes moviesList
		    	// directly.
		    	int pos = (Integer) view.getTag();
		    	BaseItem item = moviesList.get(pos);
		    	boolean limitReached = false;
		    	// The flag handed to gotoDetails is true when the title is already selected or
		    	// when the selection already equals the available downloads.
		    	if (moviesSelected.contains(item) || moviesSelected.size() == ((PMMainActivity) getActivity()).getAvailableDownloads()) limitReached = true;
		    	
		    	((PMMainActivity) getActivity()).gotoDetails(item, true, limitReached);
		    	
		    	break;
		    	
		    case R.id.info_button:
		    	
		    	PopupInfo info = new PopupInfo();
		    	// Shows a popup whose only body text is this string.
		    	info.mBodyIds.add(StringManager.ID.info_button_3);
		    	((PMMainActivity) getActivity()).gotoDisplayPopup(info);
		    	
			
		    default:
		        break;
		
		}

	}
	
	/***********************************************************************************
	 * Checkbox OnChecked Listener
	 **********************************************************************************/
	@Override
	public void onCheckedChanged(CompoundButton checkBoxView, boolean isChecked) {					

		// work out if too many are being checked and then fail
		if (isChecked && moviesSelected.size() == ((PMMainActivity) getActivity()).getAvailableDownloads()) {
			
			// revert the checkbox
			checkBoxView.setChecked(false);
			
			// The checkbox was set back to unchecked above. This popup reports that every credit
			// is already assigned.
			PopupInfo popinfo = new PopupInfo();
			popinfo.mHeaderId = StringManager.ID.choose_movies;
			// The header and the body both carry the current selection count as text, for example
			// "3".
			popinfo.mHeaderPart = "" + moviesSelected.size();
			popinfo.mPositiveId = StringManager.ID.ok;
			popinfo.mBodyIds.add(StringManager.ID.all_credits_used);
			popinfo.mBodyParts.add("" + moviesSelected.size());
			
			((PMMainActivity) getActivity()).gotoPopup(popinfo, false, null, null, null);
			
		} else {
		
			// work out what movie id was used for this checkbox
			BaseItem id = (BaseItem) checkBoxView.getTag();
			
			// either add them to the moviesSelected array or remove them, and work out if we have to display the redeem button
			if (isChecked) {
				// The title comes from the checkbox tag set by the adapter, so no position lookup
				// is needed.
				moviesSelected.add(id);
				// Climbs two parents from the checkbox to the item view that holds poster_outline,
				// then highlights it.
				View toColor = (View) checkBoxView.getParent().getParent();
				toColor.findViewById(R.id.poster_outline).setBackgroundColor(getActivity().getResources().getColor(R.color.title_text));
				// Adding a title may complete the selection and reveal the button.
				enableRedeemButton(getView());
			} else {
				// Removing a title that is absent leaves the list unchanged.
				moviesSelected.remove(id);
				View toColor = (View) checkBoxView.getParent().getParent();
				toColor.findViewById(R.id.poster_outline).setBackgroundColor(getActivity().getResources().getColor(R.color.movie_item));
				// Any untick hides the button, because the selection then falls below the limit
				// that revealed it.
				getView().findViewById(R.id.redeem_button).setVisibility(View.INVISIBLE);
			}
	
			// update the header text displaying how many titles we've selected
			TextView tv = (TextView) getView().findViewById(R.id.titles_selected);
			// Refreshes the counter as "selected of available" after either branch.
			String headerText = StringManager.getString(StringManager.ID.movies_selected);
			headerText = String.format(headerText, moviesSelected.size(), ((PMMainActivity) getActivity()).getAvailableDownloads());
			tv.setText(headerText);
		}
	}
	
	/***********************************************************************************
	 * Helper methods
	 **********************************************************************************/
	
	/**
	 * Function to check _how many_ movies we have so we can show the button.
	 */
	private void enableRedeemButton(View view) {
		// Callers pass getView(), which is null when there is no view.
		if (view != null) {
			// Shows the button when the selection equals the credits or equals the number of
			// unredeemed titles. For example, with 5 credits but only 2 unredeemed titles, ticking
			// both shows it. This method never hides the button.
			if (moviesSelected.size() == ((PMMainActivity) getActivity()).getAvailableDownloads() || moviesSelected.size() == availableToRedeem) {
				view.findViewById(R.id.redeem_button).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/***********************************************************************************
	 * Network Callbacks
	 * <p>
	 * <p>
	 **********************************************************************************/

    @Override
    public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {

    	// Callbacks can arrive after the fragment has left its activity; without an activity there
    	// is nothing to show, so the call returns.
    	if (getActivity() == null) return;
    	
        // show a network error popup and then close the activity
        PopupInfo popupInfo = new PopupInfo();
        popupInfo.mHeaderId = StringManager.ID.general_network_error;
        popupInfo.mPositiveId = StringManager.ID.ok;
        popupInfo.mBodyIds.add(StringManager.ID.check_connection);

        ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, new OnDismissedListener() {

            @Override
            public void onDismissed() {
            	// Rechecked on dismissal, since the activity can go away while the popup is open.
            	if (RedeemMoviesFragment.this.getActivity() == null) return;

            	((PMMainActivity)RedeemMoviesFragment.this.getActivity()).hideLoadingOverlay();
            	// A status failure ends the whole activity once the user acknowledges the popup.
            	RedeemMoviesFragment.this.getActivity().finish();
            }
        }, null, null);
    }


    /**
     * This function handles the case where an exception occurs on the network call.
     */
    @Override
    public void failedWithException(ApiRequest sentRequest, Exception e) {

    	
    	if (getActivity() == null) return;
        // Unknown-host and socket errors are treated as lost connectivity; any other exception is
        // passed to the activity.
        if ((e instanceof UnknownHostException) || (e instanceof SocketException)) {

            // work out if we have an offline list to actually handle this with...
            if (DataManager.getCachedMovieList(getActivity()).size() > 0) {

            	// notify the user that their network is currently not available
                ((PMMainActivity) getActivity()).hideLoadingOverlay();
                PopupInfo popup = new PopupInfo();
                popup.mHeaderId = StringManager.ID.general_network_error;
                popup.mBodyIds.add(StringManager.ID.check_connection);
                popup.mPositiveId = StringManager.ID.ok;
                ((PMMainActivity)getActivity()).gotoPopup(popup, false, new OnDismissedListener() {

                    @Override
                    public void onDismissed() {
                        // Same detachment guard as the other dismissal handlers.
                        if (RedeemMoviesFragment.this.getActivity() == null) return;
                        ((PMMainActivity)getActivity()).gotoMovieList();
                    }

                }, null, null);
            } else {
            	
                // show a "no network" popup and then close this activity
                PopupInfo info = new PopupInfo();
                info.mHeaderId = StringManager.ID.general_network_error;
                info.mBodyIds.add(StringManager.ID.check_connection);
                info.mPositiveId = StringManager.ID.ok;

                ((PMMainActivity)getActivity()).gotoPopup(info, false, new OnDismissedListener() {

                    @Override
                    public void onDismissed() {
                    	// Without a cache there is nothing to show, so the overlay is hidden and
                    	// the activity finishes.
                    	if (RedeemMoviesFragment.this.getActivity() == null) return;
                    	((PMMainActivity)RedeemMoviesFragment.this.getActivity()).hideLoadingOverlay();
                    	RedeemMoviesFragment.this.getActivity().finish();
                    }
                }, null, null);
            }

        } else {
        	((PMMainActivity)getActivity()).handleNetworkExceptionFailure(e);
        }
    }


    @Override
    public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
    	
    	// Guards against replies that arrive after the fragment was detached.
    	if (getActivity() == null) return;

        // Non-success codes go to the activity's shared handler.
        if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {

            if (data instanceof MovieListRequest.Response) {

            	// The adapter sees the new list on its next refresh, which the credit reply
            	// triggers.
            	moviesList = ((MovieListRequest.Response) data).mMoviesList;
            	availableToRedeem = 0;
            	for (int i = 0; i < moviesList.size(); i++) {
            		if (!moviesList.get(i).hasBeenRedeemed()) availableToRedeem++;
            	}
            	
            	// With nothing left to redeem, the credit request is skipped and the user goes
            	// straight to the movie list.
            	if (availableToRedeem == 0) { // simply no movies to redeem here!
            		((PMMainActivity) getActivity()).hideLoadingOverlay();
            		((PMMainActivity) getActivity()).gotoMovieList();
            		return;
            	}
            	
                // now fetch the download credits
                GetDownloadCreditRequest req = new GetDownloadCreditRequest(getActivity());
                req.responseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(req);
                
                // retrieve the movie details in the background
                MovieDetailsRetrievalThread thread = new MovieDetailsRetrievalThread(moviesList, getActivity());
                thread.start();
                

            } else if (data instanceof RedeemParentProductsRequest.Response) {

                // update the download count in the title bar
                ((PMMainActivity) getActivity()).updateDownloadCount(((PMMainActivity) getActivity()).getAvailableDownloads() - moviesSelected.size());
                
            	// if we have remaining ids in the auto redeem list we show the promo for the first one. else, return to the movie list screen
            	if (redeemed != null && redeemed.size() != 0) {
            		// Takes the first auto-redeem id. The local download count above was already
            		// reduced by the number redeemed, for example 5 - 2 = 3.
            		int id = (int) (long) redeemed.get(0);
            		BaseItem sItem = null;
            		for (int i = 0; i < moviesList.size(); i++) {
            			if (moviesList.get(i).mMovieId == id) {
            				sItem = moviesList.get(i);
            				break;
            			}
            		}
            		// An id that matches no title in moviesList falls back to the movie list;
            		// otherwise its promo is shown.
            		if (sItem == null) ((PMMainActivity) getActivity()).gotoMovieList();
            		else {
            			((PMMainActivity) getActivity()).gotoSpecialPromo(sItem);
            		}
            	} else {
            		((PMMainActivity) getActivity()).gotoMovieList();
            	}
            } else if (data instanceof GetDownloadCreditRequest.Response) {
            	
            	// The server's credit count becomes the activity's download count, which every
            	// limit check above reads.
            	int credits = ((GetDownloadCreditRequest.Response)data).mAvailableDownloads;
            	((PMMainActivity) getActivity()).updateDownloadCount(credits);
            	((PMMainActivity) getActivity()).hideLoadingOverlay();
            	// With zero credits nothing can be redeemed, so the screen is left by the same
            	// promo-or-list choice used after a redeem.
            	if (credits == 0) {
            		if (redeemed != null && redeemed.size() != 0) {
                		int id = (int) (long) redeemed.get(0);
                		BaseItem sItem = null;
                		for (int i = 0; i < moviesList.size(); i++) {
                			if (moviesList.get(i).mMovieId == id) {
                				sItem = moviesList.get(i);
                				break;
                			}
                		}
                		if (sItem == null) ((PMMainActivity) getActivity()).gotoMovieList();
                		else {
                			((PMMainActivity) getActivity()).gotoSpecialPromo(sItem);
                		}
                	} else {
                		((PMMainActivity) getActivity()).gotoMovieList();
                	}
            	}
	
            	// Posted to the UI thread so the grid refresh and overlay change happen there,
            	// even when this callback runs on another thread.
            	getActivity().runOnUiThread( new Runnable() {
    				@Override
    				public void run() {
    					adapter.notifyDataSetChanged(); // on the UI thread
    					((PMMainActivity) getActivity()).hideLoadingOverlay();
    				}
    			});
            	
            }
        } else {
            // pass off response to super case. it will handle the event
            ((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
        }
    }

	
	/***********************************************************************************
	 * Movie Adapter
	 * <p>
	 * <p>
	 **********************************************************************************/
	class MoviesAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Returns 0 for a null list, so the grid can be attached before any reply arrives.
			return moviesList == null ? 0 : moviesList.size();
		}

		@Override
		public Object getItem(int index) {
			return moviesList == null ? null : moviesList.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The position doubles as the id, because moviesList gives items no stable id.
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			
			// Only newly inflated rows get the poster listener, the "redeemed" label and an entry
			// in boxes; recycled rows keep them.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.redeem_movie_list_item, null);
				view.findViewById(R.id.movie_poster_image).setOnClickListener(RedeemMoviesFragment.this);
				TextView redeen = (TextView) view.findViewById(R.id.redeemed_text);
				redeen.setText(StringManager.getString(StringManager.ID.redeemed));
				boxes.add((CheckBox) view.findViewById(R.id.check_box));
			}
			
			// separate the margins out so that we only show them at the top and bottom
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.findViewById(R.id.movie_container).getLayoutParams();
			if (lp == null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The first row gets a 50 top margin; all later rows get none.
			if (index < numColumns) lp.topMargin = 50;
			else					lp.topMargin = 0;
			
			// work out if it's the last row. we need to take the number of elements into account if it's different to numcolumns
			int cCount = getCount() % numColumns;
			if (cCount == 0) cCount = numColumns;
			if (index >= getCount() - cCount ) lp.bottomMargin = 50;
			else lp.bottomMargin = 0;
			
			// shrink the poster on small screens
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Narrow portrait screens under 500px wide and landscape screens under 800px get a
			// fixed 170x220 pixel poster.
			if ((getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && metrics.widthPixels < 500) {
				view.findViewById(R.id.movie_poster_image).getLayoutParams().height = 220;
				view.findViewById(R.id.movie_poster_image).getLayoutParams().width = 170;
			}
			if ((getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && metrics.widthPixels < 800) {
				view.findViewById(R.id.movie_poster_image).getLayoutParams().height = 220;
				view.findViewById(R.id.movie_poster_image).getLayoutParams().width = 170;
			}
			
			BaseItem movieItem = moviesList.get(index);
		
			// thumbnail
			ImageView iv = (ImageView) view.findViewById(R.id.movie_poster_image);
			// Cleared so a recycled row does not show the previous poster while the loader works;
			// the index tag is what onClick reads.
			iv.setImageBitmap(null);
			iv.setTag(index);
		
			// generic text fallback to handle missing thumbnails
			TextView fallback = (TextView) view.findViewById(R.id.movie_title_fallback);
			// Hidden by default; the fallback view and the index are handed to the loader along
			// with the image view.
			fallback.setVisibility(View.GONE);
			fallback.setText(movieItem.mTitle);
		
			// queue the operation for an image
			ImageLoader.queueImageRequest(getActivity(), iv, fallback, index, movieItem.mThumbnailUrl, 
				getCacheId(movieItem, movieItem.mThumbnailUrl));
		
			// adjust the visibility of the checkbox / redeemed state
			CheckBox box = (CheckBox) view.findViewById(R.id.check_box);
			TextView redeem = (TextView) view.findViewById(R.id.redeemed_text);
			// Redeemed titles hide the checkbox, show the label and use the redeemed outline
			// color.
			if (movieItem.hasBeenRedeemed()) {
				box.setVisibility(View.INVISIBLE);
				redeem.setVisibility(View.VISIBLE);
				view.findViewById(R.id.poster_outline).setBackgroundColor(getActivity().getResources().getColor(R.color.redeemed));
				
			} else {
				box.setVisibility(View.VISIBLE);
				redeem.setVisibility(View.INVISIBLE);
			
				// adjust the check box listener, save an internal tracker for when it is called so we can quickly work out which movieid to use
				box.setTag(movieItem);
			
				// if the box is checked we use the highlight color for it
				box.setOnCheckedChangeListener(null);
				// Restores the tick and the highlight from moviesSelected, since recycled
				// checkboxes keep their old state.
				if (moviesSelected.contains(movieItem)) {
					box.setChecked(true);
					view.findViewById(R.id.poster_outline).setBackgroundColor(getActivity().getResources().getColor(R.color.title_text));
				} else {
					box.setChecked(false);
					view.findViewById(R.id.poster_outline).setBackgroundColor(getActivity().getResources().getColor(R.color.movie_item));
				}
			
				box.setOnCheckedChangeListener(RedeemMoviesFragment.this);
			}

			// The row is tagged with its position, the same value as the poster tag.
			view.setTag(index);
			return view;
		}
		
	}
}
