/*
 * Hosts every screen of the app in one fragment container, receives network results, and runs the
 * overflow menu, the loading overlay and the error popups. onCreate sets up the network manager,
 * the download service and the menu; on a fresh launch it shows the splash screen. The goto
 * methods post their work to the UI thread, dismiss the menu, often clear the back stack, and then
 * replace the fragment in the container. State is shared across methods: popupId lets only one
 * gotoPopup dialog open at a time, static flags survive recreation, and the download count is
 * mirrored in preferences. Network callbacks either retry a request after a silent re-login or
 * turn the response code into a popup.
 */
package com.ralvora.privilege3;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.MediaPlayer.MediaPlayer;
import com.ralvora.privilege3.ServiceConstants.CallbackConstants;
import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.fragments.AboutFragment;
import com.ralvora.privilege3.fragments.AccountFragment;
import com.ralvora.privilege3.fragments.ChangePasswordFragment;
import com.ralvora.privilege3.fragments.DetailsFragment;
import com.ralvora.privilege3.fragments.DisplayPopupFragment;
import com.ralvora.privilege3.fragments.DownloadManagerFragment;
import com.ralvora.privilege3.fragments.EnterCodeFragment;
import com.ralvora.privilege3.fragments.EpisodicDetailsFragment;
import com.ralvora.privilege3.fragments.ForgotPasswordFragment;
import com.ralvora.privilege3.fragments.HelpFragment;
import com.ralvora.privilege3.fragments.HowItWorksFragment;
import com.ralvora.privilege3.fragments.LocationFragment;
import com.ralvora.privilege3.fragments.LoginFragment;
import com.ralvora.privilege3.fragments.LostCodeFragment;
import com.ralvora.privilege3.fragments.MoviesFragment;
import com.ralvora.privilege3.fragments.PopupFragment;
import com.ralvora.privilege3.fragments.RedeemMoviesFragment;
import com.ralvora.privilege3.fragments.SpecialPromoFragment;
import com.ralvora.privilege3.fragments.SplashFragment;
import com.ralvora.privilege3.fragments.TemporaryPasswordFragment;
import com.ralvora.privilege3.fragments.listeners.OnDismissedListener;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.LoginRequest;
import com.ralvora.privilege3.network.data.MovieItem;

import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.StatusLine;

public class PMMainActivity extends Activity implements View.OnClickListener, NetworkResponseListener
{
	/**
	 * Overflow menu, built once in onCreate. Nearly every navigation method dismisses it, so it
	 * must exist before any goto method is called.
	 */
	private PopupWindow actionOverflow;
	
	/**
	 * Bundle key under which onSaveInstanceState stores availableDownloads so onCreate can restore
	 * it after recreation.
	 */
	private final String DOWNLOAD_BUNDLE_EXTRA = "pm.DOWNLOAD_BUNDLE_EXTRA";
	/**
	 * Request code used when starting the player activity; onActivityResult handles only results
	 * carrying this code.
	 */
	private final int REQUEST_RADIUS_PLAYER = 20225;
	
	/**
	 * Static, so it outlives the activity instance. It holds the last RedeemMoviesFragment created
	 * by gotoRedeemList so that updateRedeemList can push items into it, and it stays null until
	 * gotoRedeemList has run.
	 */
	private static RedeemMoviesFragment redeemFrag = null;
	
	/**
	 * Static mirror of whether the loading overlay should be visible. onCreate reads it so an
	 * overlay shown before recreation is shown again on the new views.
	 */
	private static boolean loaderDisplay = false;
	/**
	 * Static flag set by enableOptions and disableOptions. It is passed as "pm.OPTIONS" to the
	 * help, lost code, account and about fragments.
	 */
	private static boolean optionsEnabled = false;
	
	/**
	 * Remaining download count. saveUserData persists it under AVAILABLE_DOWNLOADS, and
	 * loadUserData or the saved bundle restores it.
	 */
	private int availableDownloads = 0;
	
	/**
	 * Set and read only through setTemporaryPasswordCode and getTemporaryPasswordCode, so it holds
	 * the value only while this activity instance lives.
	 */
	private String temporaryPasswordCode = "";
	public String createCode = "";
	public String createEmail = "";
	public String createPass = "";
	public String createConfirmPass = "";
	
	/**
	 * Request that last failed with a session error, kept so receivedResponse can queue it again
	 * once the re-login succeeds. Each session error overwrites it, so only the latest request is
	 * retried.
	 */
	private ApiRequest retryRequest = null;
	
	/**
	 * Back-stack id returned when gotoPopup shows its PopupFragment; -1 means no such popup is
	 * open. gotoPopup drops new requests while this is not -1, and onBackPressed pops back to it
	 * and resets it.
	 */
	private int popupId = -1;
	
	/**
	 * Clears the one-popup guard. Any path that closes the popup without going through
	 * onBackPressed must call this, otherwise gotoPopup ignores all later requests.
	 */
	public void resetPopupId()
	{
		popupId = -1;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Initialised before super.onCreate, which recreates any saved fragments, so the manager
		// already exists when those fragments come back.
		NetworkManager.getInstance().initNetworkManager(this);
		
		super.onCreate(savedInstanceState);
					
		// A failure to start the download service only prints a stack trace; onResume tries to
		// start it again anyway.
		try
		{
			Intent intent = new Intent(this, DownloadManager.class);
			this.startService(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// The root layout must be set before the findViewById calls below, which look up the menu
		// button, header and overlay in it.
		setContentView(R.layout.root_layout);
		
		// StringManager must be ready before updateLocalization, which reads every menu label from
		// it.
		StringManager.initManager(this);
		OptionalDialogDisplayManager.getInstance().initManager(this);
		
		// After recreation the bundled count wins. On a fresh launch the count comes from
		// preferences instead.
		if(savedInstanceState != null)
		{
			availableDownloads = savedInstanceState.getInt(DOWNLOAD_BUNDLE_EXTRA, availableDownloads);
		}
		else
		{
			loadUserData();
		}
		
		// Default Overflow Options
		View overFlowOptions = LayoutInflater.from(this).inflate(R.layout.nav_pull_down, null);
		// The menu's width and height come from dimension resources, not from its content.
		actionOverflow = new PopupWindow(overFlowOptions, getResources().getDimensionPixelSize(R.dimen.nav_pull_width), getResources().getDimensionPixelSize(R.dimen.nav_pull_height));
		
		// The menu button and every menu entry route to onClick in this activity, which dispatches
		// on the view id.
		findViewById(R.id.menu_button).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.browse_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.help_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.account_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.about_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.download_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.logout_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.code_nav_text).setOnClickListener(this);
		
		updateLocalization();
		
		// Only a fresh launch goes to the splash screen; after recreation the fragment manager
		// restores whichever screen was open.
		if(savedInstanceState == null)
		{
			String key = DataManager.getStringPreference(this, DataManager.LOCAL_API_KEY);
			key.length();
			
			gotoSplash();
		}
		
		// Re-shows the overlay on the new views. Making this activity its click listener makes the
		// overlay consume taps, and onClick has no case for its id, so those taps do nothing.
		if(loaderDisplay)
		{
			View loader = findViewById(R.id.loading_overlay);
			
			if(loader != null)
			{
				loader.setVisibility(View.VISIBLE);
				
				// Block clicks
				loader.setOnClickListener(this);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Pairs with the getInt in onCreate; the current value passed as the default there keeps
		// the count when the key is absent.
		outState.putInt(DOWNLOAD_BUNDLE_EXTRA, availableDownloads);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The service is started on every resume as well as in onCreate, so it runs even if the
		// earlier start failed.
		Intent service_start = new Intent(this, DownloadManager.class);
		this.startService(service_start);
		
		// Writes the in-memory count back to preferences through saveUserData.
		updateDownloadCount(availableDownloads);
		
		DownloadManager.validateDownloads();
		
		// The cached list is reloaded only when the shared list is empty, for example after
		// clearLoginInfo reset it; language sorting then runs on every resume.
		if(DataManager.movieList.size() == 0)
		{
			DataManager.getCachedMovieList(this);
		}
		
		DataManager.sortMovieLanguages();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Closes only popups marked with FRAGMENT_ID 1, such as the logout confirmation; other
		// popups survive the pause.
		dismissPopupFragment();
	}

	@Override
	protected void onDestroy()
	{
		// The manager is shut down when this activity is destroyed; onCreate initialises it again
		// on recreation.
		if(NetworkManager.getInstance() != null)
		{
			NetworkManager.getInstance().closeNetworkManager();
		}
		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(View v)
	{
		// Every menu entry, the menu button and the loading overlay share this listener. The
		// overlay has no case, so its clicks fall through and are swallowed.
		switch(v.getId())
		{
			case R.id.browse_nav_text:
			{
				gotoMovieList();
			}
			break;
			
			case R.id.download_nav_text:
			{
				// Opened from the menu, the download manager gets no scroll target: false, movie 0
				// and child 0.
				gotoDownloadManager(false, 0, 0);
			}
			break;
			
			case R.id.account_nav_text:
			{
				gotoAccount();
			}
			break;
			
			case R.id.help_nav_text:
			{
				gotoHelp();
			}
			break;
			
			case R.id.code_nav_text:
			{
				gotoEnterCode();
			}
			break;
			
			case R.id.about_nav_text:
			{
				gotoAbout();
			}
			break;
			
			case R.id.logout_nav_text:
			{
				// When a session exists, the user must confirm before logging out. The final
				// argument 1 marks this popup for closing in onPause, and the positive button
				// wipes the session and opens the login screen. Without a session the entry reads
				// "log in" and goes straight to login.
				if(isLoggedIn())
				{
					PopupInfo info = new PopupInfo();
					
					info.mHeaderId = StringManager.ID.logout;
					info.mBodyIds.add(StringManager.ID.logout_pm);
					info.mPositiveId = StringManager.ID.ok;
					info.mNegativeId = StringManager.ID.cancel;
					gotoPopup(info, false, null, null, new OnPopupClickListener()
					{
						@Override
						public void onClick(View v)
						{
							clearLoginInfo();
							gotoLogin();
						}
					}, -1, -1, true, 1);
				}
				else
				{
					gotoLogin();
				}
			}
			break;
			
			case R.id.menu_button:
			{
				// The button toggles the menu. Before the menu opens, the visible fragment gets a
				// back press through fragmentBackPress, and the labels are refreshed so the logout
				// or login entry matches the current session.
				if (actionOverflow.isShowing())
				{
					actionOverflow.dismiss();
				}
				else
				{
					fragmentBackPress();
					
					// Refresh the menu texts before showing the menu
					updateLocalization();
					
					View nav = findViewById(R.id.header_layout);
					actionOverflow.showAsDropDown(nav, 0, 0);
				}
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is handled in a fixed order: an open gotoPopup dialog first, then the menu, then
		// the visible fragment's own handler, and only then the default behaviour.
		Fragment checkPopup = getFragmentManager().findFragmentByTag("POPUP");
		
		if((checkPopup != null) && checkPopup.isVisible() && (popupId != -1))
		{
			// The inclusive pop removes the popup's entry and everything above it. Resetting
			// popupId then lets gotoPopup show the next popup.
			getFragmentManager().popBackStack(popupId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			popupId = -1;
		}
		else if(actionOverflow.isShowing())
		{
			actionOverflow.dismiss();
		}
		else
		{
			boolean backHandled = fragmentBackPress();

			if(!backHandled)
			{
				// The overlay is hidden before the default back handling pops the stack or
				// finishes the activity, so it cannot remain over the screen that comes next.
				hideLoadingOverlay();
				
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Public so fragments can close the menu; does nothing if the menu is already hidden.
	 */
	public void dismissMenuWindow()
	{
		if(actionOverflow.isShowing())
		{
			actionOverflow.dismiss();
		}
	}

	/**
	 * Looks up four tagged fragments in a fixed order and lets the first visible one handle back.
	 * It returns false when none is visible or that fragment declines, which tells onBackPressed
	 * to fall through.
	 */
	private boolean fragmentBackPress()
	{
		boolean backHandled = false;
		
		// The tags match those set in gotoAccount, gotoDetails and gotoSpecialPromo.
		Fragment checkAccount = getFragmentManager().findFragmentByTag("ACCOUNT");
		Fragment checkEpisodicDetails = getFragmentManager().findFragmentByTag("EPISODIC_DETAILS");
		Fragment checkDetails = getFragmentManager().findFragmentByTag("DETAILS");
		Fragment checkPromo = getFragmentManager().findFragmentByTag("PROMO");
		
		if((checkAccount != null) && checkAccount.isVisible())
		{
			backHandled = ((AccountFragment) checkAccount).onBackPressed();
		}
		else if((checkEpisodicDetails != null) && checkEpisodicDetails.isVisible())
		{
			backHandled = ((EpisodicDetailsFragment) checkEpisodicDetails).onBackPressed();
		}
		else if((checkDetails != null) && checkDetails.isVisible())
		{
			backHandled = ((DetailsFragment) checkDetails).onBackPressed();
		}
		else if((checkPromo != null) && checkPromo.isVisible())
		{
			backHandled = ((SpecialPromoFragment) checkPromo).onBackPressed();
		}
		
		return backHandled;
	}
	
	private void dismissPopupFragment()
	{
		// gotoPopup always sets arguments on the popup, so getArguments is not null for one
		// created there.
		Fragment checkPopup = getFragmentManager().findFragmentByTag("POPUP");
		
		if((checkPopup != null) && checkPopup.isVisible())
		{
			// FRAGMENT_ID holds the last gotoPopup argument; the short overloads pass -1 and the
			// logout confirmation passes 1.
			int mode = checkPopup.getArguments().getInt(PopupFragment.FRAGMENT_ID);
			
			if(mode == 1)
			{
				// A single pop removes only the top back-stack entry, which is the popup's own
				// entry from addToBackStack in gotoPopup.
				getFragmentManager().popBackStack();
			}
		}
	}
	
	/**
	 * Detaches the listeners of browse, downloads, account and code and greys those entries out.
	 * Help, about and logout stay usable, and any exception is swallowed.
	 */
	public void disableOptions()
	{
		try
		{
			optionsEnabled = false;
			
			actionOverflow.getContentView().findViewById(R.id.browse_nav_text).setOnClickListener(null);
			actionOverflow.getContentView().findViewById(R.id.download_nav_text).setOnClickListener(null);
			actionOverflow.getContentView().findViewById(R.id.account_nav_text).setOnClickListener(null);
			actionOverflow.getContentView().findViewById(R.id.code_nav_text).setOnClickListener(null);
			
			((TextView)actionOverflow.getContentView().findViewById(R.id.browse_nav_text)).setTextColor(getResources().getColor(R.color.menu_disabled));
			((TextView)actionOverflow.getContentView().findViewById(R.id.download_nav_text)).setTextColor(getResources().getColor(R.color.menu_disabled));
			((TextView)actionOverflow.getContentView().findViewById(R.id.account_nav_text)).setTextColor(getResources().getColor(R.color.menu_disabled));
			((TextView)actionOverflow.getContentView().findViewById(R.id.code_nav_text)).setTextColor(getResources().getColor(R.color.menu_disabled));
		}
		catch(Exception e)
		{}
	}
	
	public void enableOptions()
	{
		// The flag is set before the try, so it reads true even if updating the views fails.
		// Fragments opened later receive it as "pm.OPTIONS".
		optionsEnabled = true;
		
		try
		{
			actionOverflow.getContentView().findViewById(R.id.browse_nav_text).setOnClickListener(this);
			actionOverflow.getContentView().findViewById(R.id.download_nav_text).setOnClickListener(this);
			actionOverflow.getContentView().findViewById(R.id.account_nav_text).setOnClickListener(this);
			actionOverflow.getContentView().findViewById(R.id.code_nav_text).setOnClickListener(this);
			
			((TextView)actionOverflow.getContentView().findViewById(R.id.browse_nav_text)).setTextColor(getResources().getColor(R.color.white));
			((TextView)actionOverflow.getContentView().findViewById(R.id.download_nav_text)).setTextColor(getResources().getColor(R.color.white));
			((TextView)actionOverflow.getContentView().findViewById(R.id.account_nav_text)).setTextColor(getResources().getColor(R.color.white));
			((TextView)actionOverflow.getContentView().findViewById(R.id.code_nav_text)).setTextColor(getResources().getColor(R.color.white));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void hideShadow()
	{
		try
		{
			// A missing shadow view throws inside the try and is ignored, so calling this while no
			// such view exists does nothing.
			findViewById(R.id.shadow).setVisibility(View.GONE);
		}
		catch(Exception e)
		{}
	}
	
	public void showShadow()
	{
		try
		{
			// Same as hideShadow: a missing shadow view is ignored.
			findViewById(R.id.shadow).setVisibility(View.VISIBLE);
		}
		catch(Exception e)
		{}
	}

	private void updateLocalization()
	{
		// Posted to the UI thread so any thread can call it, and skipped once the activity is
		// finishing.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					((TextView)actionOverflow.getContentView().findViewById(R.id.download_nav_text)).setText(StringManager.getString(StringManager.ID.download_manager));
					((TextView)actionOverflow.getContentView().findViewById(R.id.browse_nav_text)).setText(StringManager.getString(StringManager.ID.my_collection));
					((TextView)actionOverflow.getContentView().findViewById(R.id.help_nav_text)).setText(StringManager.getString(StringManager.ID.help));
					((TextView)actionOverflow.getContentView().findViewById(R.id.account_nav_text)).setText(StringManager.getString(StringManager.ID.settings));
					((TextView)actionOverflow.getContentView().findViewById(R.id.code_nav_text)).setText(StringManager.getString(StringManager.ID.menu_redemption_code));
					
					// The logout entry's label depends on isLoggedIn at the moment the runnable
					// runs, which is why the menu button refreshes the labels before showing the
					// menu.
					if(isLoggedIn())
					{
						((TextView)actionOverflow.getContentView().findViewById(R.id.logout_nav_text)).setText(StringManager.getString(StringManager.ID.logout));
					}
					else
					{
						((TextView)actionOverflow.getContentView().findViewById(R.id.logout_nav_text)).setText(StringManager.getString(StringManager.ID.log_in));
					}
					
					((TextView)actionOverflow.getContentView().findViewById(R.id.about_nav_text)).setText(StringManager.getString(StringManager.ID.about));
				}
			}
		});
	}
	
	/**
	 * Unlike most goto methods, this runs on the caller's thread without a back-stack entry, so it
	 * must be called on the UI thread.
	 */
	public final void gotoLocation()
	{
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.fragment_container, new LocationFragment());
		trans.commit();
	}
	
	/**
	 * Called from onCreate on a fresh launch. It replaces the container directly and adds nothing
	 * to the back stack.
	 */
	public final void gotoSplash()
	{
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.fragment_container, new SplashFragment());
		trans.commit();
	}
	
	/**
	 * Shorthand for the full gotoPopup with no movie or child (-1, -1), dismissable, and
	 * FRAGMENT_ID -1.
	 */
	public final synchronized void gotoPopup(final PopupInfo info, final boolean isCancelable, final OnDismissedListener dismissCallback, final OnPopupClickListener negativeCallback, final OnPopupClickListener positiveCallback)
	{
		gotoPopup(info, isCancelable, dismissCallback, negativeCallback, positiveCallback, -1, -1, true, -1);
	}
	
	/**
	 * Same defaults as the shortest overload, with dismissability left to the caller.
	 */
	public final synchronized void gotoPopup(final PopupInfo info, final boolean isCancelable, final OnDismissedListener dismissCallback, final OnPopupClickListener negativeCallback, final OnPopupClickListener positiveCallback, final boolean isDismissable)
	{
		gotoPopup(info, isCancelable, dismissCallback, negativeCallback, positiveCallback, -1, -1, isDismissable, -1);
	}
	
	/**
	 * Adds the movie and child ids, still with FRAGMENT_ID -1, so onPause never closes this popup.
	 */
	public final synchronized void gotoPopup(final PopupInfo info, final boolean isCancelable, final OnDismissedListener dismissCallback, final OnPopupClickListener negativeCallback, final OnPopupClickListener positiveCallback, final int mediacoreId, final int itemId, final boolean isDismissable)
	{
		gotoPopup(info, isCancelable, dismissCallback, negativeCallback, positiveCallback, mediacoreId, itemId, isDismissable, -1);
	}
	
	/**
	 * Synchronized, and a request made while popupId is not -1 is silently dropped. The arguments
	 * bundle is built on the caller's thread; the fragment is created and shown later on the UI
	 * thread.
	 */
	public final synchronized void gotoPopup(final PopupInfo info, final boolean isCancelable, final OnDismissedListener dismissCallback, final OnPopupClickListener negativeCallback, final OnPopupClickListener positiveCallback, final int mediacoreId, final int itemId, final boolean isDismissable, final int id)
	{
		if(popupId == -1)
		{
			final Bundle args = new Bundle();
			args.putSerializable(PopupFragment.SERIALIZABLE_EXTRA_INFO, info);
			args.putBoolean(PopupFragment.BOOLEAN_EXTRA_CHECKBOX, isCancelable);
			args.putInt(PopupFragment.INT_EXTRA_MOVIE_ID, mediacoreId);
			args.putInt(PopupFragment.INT_EXTRA_CHILD_ID, itemId);
			args.putBoolean(PopupFragment.BOOLEAN_EXTRA_DISMISSABLE, isDismissable);
			args.putInt(PopupFragment.FRAGMENT_ID, id);

			// Clears the listeners that PopupFragment keeps from an earlier popup before the new
			// ones are attached.
			PopupFragment.resetListeners();
			
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Nothing is shown once the activity is finishing, and popupId then stays -1.
					if(!PMMainActivity.this.isFinishing())
					{
						actionOverflow.dismiss();

						PopupFragment frag = new PopupFragment();
						frag.setNegativeListener(negativeCallback);
						frag.setPositiveListener(positiveCallback);
						frag.setDismissedListener(dismissCallback);
						frag.setArguments(args);
						final FragmentTransaction trans = getFragmentManager().beginTransaction();
						// The back-stack entry lets onBackPressed pop the popup by the id that
						// show returns.
						trans.addToBackStack(null);
						
						try
						{
							// DialogFragment.show with a transaction commits it and returns the
							// back-stack id, which is stored as the guard. If show throws, the
							// exception is swallowed and popupId keeps its old value.
							popupId = frag.show(trans, "POPUP");
						}
						catch(Exception e)
						{}
					}
				}
			});
		}
	}
	
	/**
	 * Guarded only by the absence of a "POPUP" fragment, and popupId is never touched. It is
	 * tagged "DISPLAYPOPUP", so onBackPressed does not treat it as a popup, and back for it goes
	 * through the default back-stack pop.
	 */
	public final synchronized void gotoDisplayPopup(final PopupInfo info)
	{
		if(getFragmentManager().findFragmentByTag("POPUP") == null)
		{
			final Bundle args = new Bundle();
			// The key is written as a literal rather than taken from a constant, so
			// DisplayPopupFragment must read the same string.
			args.putSerializable("PM.serializable_extra_info", info);

			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(!PMMainActivity.this.isFinishing())
					{
						actionOverflow.dismiss();

						DisplayPopupFragment frag = new DisplayPopupFragment();
						frag.setArguments(args);
						final FragmentTransaction trans = getFragmentManager().beginTransaction();
						trans.addToBackStack(null);
						
						try
						{
							frag.show(trans, "DISPLAYPOPUP");
						}
						catch(Exception e)
						{}
					}
				}
			});
		}
	}
	
	/**
	 * Pushed on top of the current stack without clearing it, so back returns to the screen that
	 * opened it.
	 */
	public final void gotoForgotPassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					// Every navigation hides the overlay, so a spinner started on the previous
					// screen does not carry over.
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new ForgotPasswordFragment());
					trans.addToBackStack("FORGOTPASSWORDFRAGMENT");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * Same pattern as gotoForgotPassword: stacked on top, with back returning to the calling
	 * screen.
	 */
	public final void gotoTemporaryPassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new TemporaryPasswordFragment());
					trans.addToBackStack("TEMPORARYPASSWORDFRAGMENT");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	public final void gotoHowItWorks()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					// Clears the back stack and adds no entry, making this the root screen; back
					// from it goes to the default handler.
					clearToRootFragment();
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new HowItWorksFragment());
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * Called after logout, expired sessions and failed logins. It clears the whole stack so the
	 * login screen is the root and back cannot return to signed-in screens.
	 */
	public final void gotoLogin()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					clearToRootFragment();
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new LoginFragment());
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * popBackStack only queues a pop, so this queues one pop per entry. For example, with 3
	 * entries, 3 pops are queued, and they run before the caller's commit that follows. Exceptions
	 * are swallowed.
	 */
	private void clearToRootFragment()
	{
		try
		{
			int count = getFragmentManager().getBackStackEntryCount();
			
			for(int i = 0; i < count; i++)
			{
				getFragmentManager().popBackStack();
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Another root screen: the stack is cleared and no entry is added.
	 */
	public final void gotoMovieList()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					clearToRootFragment();
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new MoviesFragment());
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * A root screen whose fragment instance is also kept in the static redeemFrag. The auto-redeem
	 * list reaches it through the AUTO_REDEEM_PARENTS argument.
	 */
	public final void gotoRedeemList(final ArrayList<Long> autoRedeems)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					clearToRootFragment();
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					redeemFrag = new RedeemMoviesFragment();				
					Bundle bundle = new Bundle();
					bundle.putSerializable(RedeemMoviesFragment.AUTO_REDEEM_PARENTS, autoRedeems);
					redeemFrag.setArguments(bundle);
					trans.replace(R.id.fragment_container, redeemFrag);
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * Does nothing until gotoRedeemList has run. After that it always targets the most recently
	 * created redeem fragment.
	 */
	public final void updateRedeemList(final BaseItem child)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing() && (redeemFrag != null))
				{
					redeemFrag.updateList(child);
				}
			}
		});
	}
	
	/**
	 * The stack is cleared and then this screen is pushed, so back returns to the root screen
	 * beneath it rather than exiting. The three arguments are passed through to the fragment
	 * unchanged.
	 */
	public final void gotoDownloadManager(final boolean scrollToCurrent, final int movieId, final int childId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					clearToRootFragment();
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					DownloadManagerFragment frag = new DownloadManagerFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean(DownloadManagerFragment.POPUP_KEY, scrollToCurrent);
					bundle.putInt(DownloadManagerFragment.MOVIE_ID_KEY, movieId);
					bundle.putInt(DownloadManagerFragment.CHILD_ID_KEY, childId);
					frag.setArguments(bundle);
					trans.replace(R.id.fragment_container, frag);
					trans.addToBackStack("DOWNLOADMANAGER");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * Clears to the root and then pushes help with a tag and a back-stack name. The current
	 * options flag tells the fragment whether navigation is enabled.
	 */
	public final void gotoHelp()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					clearToRootFragment();
					
					actionOverflow.dismiss();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putBoolean("pm.OPTIONS", optionsEnabled);
					HelpFragment frag = new HelpFragment();
					frag.setArguments(bundle);
					trans.replace(R.id.fragment_container, frag, "HELP");
					trans.addToBackStack("HELP");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * Pushed without clearing, so back returns to the screen that opened it, usually the code
	 * entry flow.
	 */
	public final void gotoLostCode()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putBoolean("pm.OPTIONS", optionsEnabled);
					LostCodeFragment frag = new LostCodeFragment();
					frag.setArguments(bundle);
					trans.replace(R.id.fragment_container, frag, "LOSTCODE");
					trans.addToBackStack("LOSTCODE");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * Clears to the root and then pushes the code entry screen tagged "ENTERCODE".
	 */
	public final void gotoEnterCode()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					clearToRootFragment();
					
					actionOverflow.dismiss();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new EnterCodeFragment(), "ENTERCODE");
					trans.addToBackStack("ENTERCODE");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * The "ACCOUNT" tag is what fragmentBackPress uses to give this fragment first chance at back
	 * presses.
	 */
	public final void gotoAccount()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					clearToRootFragment();
					
					actionOverflow.dismiss();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putBoolean("pm.OPTIONS", optionsEnabled);
					AccountFragment frag = new AccountFragment();
					frag.setArguments(bundle);
					trans.replace(R.id.fragment_container, frag, "ACCOUNT");
					trans.addToBackStack("ACCOUNT");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * Pushed over the current screen, which is typically the account screen, without clearing the
	 * stack.
	 */
	public final void gotoChangePassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new ChangePasswordFragment(), "CHANGE_PASSWORD");
					trans.addToBackStack("CHANGE_PASSWORD");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}
	
	/**
	 * Unlike its siblings, this is not posted to the UI thread and does not check isFinishing, so
	 * it must be called on the UI thread.
	 */
	public final void gotoAbout()
	{
		clearToRootFragment();
		
		actionOverflow.dismiss();
		
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putBoolean("pm.OPTIONS", optionsEnabled);
		AboutFragment frag = new AboutFragment();
		frag.setArguments(bundle);
		trans.replace(R.id.fragment_container, frag, "ABOUT");
		trans.addToBackStack("ABOUT");
		
		try
		{
			trans.commit();
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Shorthand that passes false for isTpp.
	 */
	public final void gotoDetails(final BaseItem item, final boolean isRedeemable)
	{
		gotoDetails(item, isRedeemable, false);
	}
	
	/**
	 * A MovieItem opens DetailsFragment with all three flags. Any other item opens
	 * EpisodicDetailsFragment, which gets no isTpp value. Both are pushed without clearing, so
	 * back returns to the list.
	 */
	public final void gotoDetails(final BaseItem item, final boolean isRedeemable, final boolean isTpp)
	{
		if(item instanceof MovieItem)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(!PMMainActivity.this.isFinishing())
					{
						actionOverflow.dismiss();
						FragmentTransaction trans = getFragmentManager().beginTransaction();
						DetailsFragment frag = new DetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable(DetailsFragment.MOVIE_ITEM, item);
						// The boolean is autoboxed and stored as a Serializable, so the fragment
						// must read it back with getSerializable, not getBoolean.
						bundle.putSerializable(DetailsFragment.REDEEM, isRedeemable);
						bundle.putSerializable(DetailsFragment.SELECTED, isTpp);
						frag.setArguments(bundle);
						trans.replace(R.id.fragment_container, frag, "DETAILS");
						trans.addToBackStack("DETAILS");
						
						try
						{
							trans.commit();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(!PMMainActivity.this.isFinishing())
					{
						actionOverflow.dismiss();
						FragmentTransaction trans = getFragmentManager().beginTransaction();
						EpisodicDetailsFragment frag = new EpisodicDetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable(EpisodicDetailsFragment.MOVIE_ITEM, item);
						bundle.putSerializable(EpisodicDetailsFragment.REDEEM, isRedeemable);
						frag.setArguments(bundle);
						// The "EPISODIC_DETAILS" tag links this to the back handling in
						// fragmentBackPress.
						trans.replace(R.id.fragment_container, frag, "EPISODIC_DETAILS");
						trans.addToBackStack("EPISODIC_DETAILS");

						try
						{
							trans.commit();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Only dismissing the menu is posted to the UI thread. The player activity starts at once on
	 * the caller's thread, and its result returns to onActivityResult under REQUEST_RADIUS_PLAYER.
	 */
	public final void gotoRadius60Player(final BaseItem item, final int episode)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
				}
			}
		});
		
		Intent intent = new Intent(this, Radius60PlayerActivity.class);
		intent.putExtra(Radius60PlayerActivity.MOVIE_ITEM, item);
		intent.putExtra(Radius60PlayerActivity.EPISODE, episode);
		this.startActivityForResult(intent, REQUEST_RADIUS_PLAYER);
	}
	
	public final void gotoSpecialPromo(final BaseItem promoContent)
	{
		// The menu is dismissed directly on the caller's thread here, before the transaction is
		// posted.
		actionOverflow.dismiss();
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putSerializable(SpecialPromoFragment.PROMO_CONTENT_KEY, promoContent);
					SpecialPromoFragment frag = new SpecialPromoFragment();
					frag.setArguments(bundle);
					trans.replace(R.id.fragment_container, frag, "PROMO");
					trans.addToBackStack("PROMO");
					
					try
					{
						trans.commit();
					}
					catch(Exception e)
					{}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results from the player are handled; every other request code goes straight to the
		// superclass call at the end.
		if(REQUEST_RADIUS_PLAYER == requestCode)
		{
			if(resultCode == Radius60PlayerActivity.BAD_INIT)
			{
				// The result intent must be non-null for this result code. A missing extra reads
				// as 0 and is then matched like any other code.
				int errCode = data.getIntExtra(Radius60PlayerActivity.ERROR_ID, 0);
				
				switch(errCode)
				{
					// Known player error codes show the video error popup, and additionalInfo
					// appends the code's name to the body.
					case MediaPlayer.PRDY_MEDIA_ERROR_SEEK_FAILED:
					case MediaPlayer.PRDY_MEDIA_ERROR_SEEK_BEYOND_DURATION:
					case MediaPlayer.PRDY_MEDIA_ERROR_PLAYER_ERROR:
					case MediaPlayer.PRDY_MEDIA_ERROR_NOT_DRM:
					case MediaPlayer.PRDY_MEDIA_ERROR_FILE_NOT_FOUND:
					case MediaPlayer.PRDY_MEDIA_ERROR_NETWORK:
					case MediaPlayer.PRDY_MEDIA_ERROR_CONTENT_CORRUPT:
					case MediaPlayer.PRDY_MEDIA_ERROR_LICENSE_EXPIRED:
					case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_LICENSE:
					case MediaPlayer.PRDY_MEDIA_ERROR_DATA_COMPLETE:
					case MediaPlayer.PRDY_MEDIA_ERROR_NO_DATA:
					case MediaPlayer.PRDY_MEDIA_ERROR_OUT_OF_MEMORY:
					case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_FILE:
					case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_ARG:
					case MediaPlayer.PRDY_MEDIA_ERROR_FAIL:
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{}
						Log.e("Player Error Code", "" + errCode);
						
						PopupInfo info = new PopupInfo();
						
						info.mHeaderId = StringManager.ID.error;
						info.mBodyIds.add(StringManager.ID.video_error);
						info.mBody = additionalInfo(errCode);
						info.mPositiveId = StringManager.ID.ok;
						gotoPopup(info, false, null, null, null);
					}
					break;
					
					// Missing-track results get the same popup as the player errors, with their
					// own name from additionalInfo.
					case Radius60PlayerActivity.MISSING_AUDIO:
					case Radius60PlayerActivity.MISSING_SUB:
					case Radius60PlayerActivity.MISSING_VIDEO:
					case Radius60PlayerActivity.MISSING_TRACK:
					case Radius60PlayerActivity.MISSING_FORCED_SUB:
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{}
						
						Log.e("Missing Content", "" + errCode);
						
						PopupInfo info = new PopupInfo();
						
						info.mHeaderId = StringManager.ID.error;
						info.mBodyIds.add(StringManager.ID.video_error);
						info.mBody = additionalInfo(errCode);
						info.mPositiveId = StringManager.ID.ok;
						gotoPopup(info, false, null, null, null);
					}
					break;
					
					// Unlisted codes show the same popup, but with "(OTHER)" as the body instead
					// of the numeric code.
					default:
					{
						try
						{
							Thread.sleep(100);
						}
						catch(InterruptedException e)
						{}
						
						Log.e("Player Error Code", "" + errCode);
						
						PopupInfo info = new PopupInfo();
						
						info.mHeaderId = StringManager.ID.error;
						info.mBodyIds.add(StringManager.ID.video_error);
						info.mBody = "(OTHER)";
						info.mPositiveId = StringManager.ID.ok;
						gotoPopup(info, false, null, null, null);
					}
					break;
				}
			}
			else if(resultCode == Radius60PlayerActivity.SESSION_TIMEOUT)
			{
				// A session timeout inside the player wipes the stored login, shows the error with
				// errorCodeString's suffix, and opens the login screen once the popup is
				// dismissed.
				final int errCode = data.getIntExtra(Radius60PlayerActivity.ERROR_ID, 0);
				
				clearLoginInfo();
				
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.session_expired_error);
				info.mBody = PMMainActivity.errorCodeString(errCode);
				info.mPositiveId = StringManager.ID.ok;
				
				gotoPopup(info, false, new OnDismissedListener()
				{
					@Override
					public void onDismissed()
					{
						gotoLogin();
					}
				}, null, null);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds "(code - NAME)" for player and missing-track codes. An unlisted code c gives "(c -
	 * OTHER)".
	 */
	private String additionalInfo(int code)
	{
		String ret = "(" + code + " - ";
		
		switch(code)
		{
			case MediaPlayer.PRDY_MEDIA_ERROR_SEEK_FAILED:
			{
				ret += "PRDY_MEDIA_ERROR_SEEK_FAILED)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_SEEK_BEYOND_DURATION:
			{
				ret += "PRDY_MEDIA_ERROR_SEEK_BEYOND_DURATION)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_PLAYER_ERROR:
			{
				ret += "PRDY_MEDIA_ERROR_PLAYER_ERROR)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_NOT_DRM:
			{
				ret += "PRDY_MEDIA_ERROR_NOT_DRM)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_FILE_NOT_FOUND:
			{
				ret += "PRDY_MEDIA_ERROR_FILE_NOT_FOUND)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_NETWORK:
			{
				ret += "PRDY_MEDIA_ERROR_NETWORK)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_CONTENT_CORRUPT:
			{
				ret += "PRDY_MEDIA_ERROR_CONTENT_CORRUPT)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_LICENSE_EXPIRED:
			{
				ret += "PRDY_MEDIA_ERROR_LICENSE_EXPIRED)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_LICENSE:
			{
				ret += "PRDY_MEDIA_ERROR_INVALID_LICENSE)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_DATA_COMPLETE:
			{
				ret += "PRDY_MEDIA_ERROR_DATA_COMPLETE)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_NO_DATA:
			{
				ret += "PRDY_MEDIA_ERROR_NO_DATA)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_OUT_OF_MEMORY:
			{
				ret += "PRDY_MEDIA_ERROR_OUT_OF_MEMORY)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_FILE:
			{
				ret += "PRDY_MEDIA_ERROR_INVALID_FILE)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_ARG:
			{
				ret += "PRDY_MEDIA_ERROR_INVALID_ARG)";
			}
			break;
			
			case MediaPlayer.PRDY_MEDIA_ERROR_FAIL:
			{
				ret += "PRDY_MEDIA_ERROR_FAIL)";
			}
			break;
			
			case Radius60PlayerActivity.MISSING_AUDIO:
			{
				ret += "MISSING_AUDIO)";
			}
			break;
			
			case Radius60PlayerActivity.MISSING_SUB:
			{
				ret += "MISSING_SUB)";
			}
			break;
			
			case Radius60PlayerActivity.MISSING_VIDEO:
			{
				ret += "MISSING_VIDEO)";
			}
			break;
			
			case Radius60PlayerActivity.MISSING_TRACK:
			{
				ret += "MISSING_TRACK)";
			}
			break;
			
			case Radius60PlayerActivity.MISSING_FORCED_SUB:
			{
				ret += "MISSING_FORCED_SUB)";
			}
			break;
			
			default:
			{
				ret += "OTHER)";
			}
			break;
		}
		
		return ret;
	}
	
	/**
	 * Same pattern as gotoRadius60Player: only the menu dismissal is posted, and no result is
	 * requested.
	 */
	public final void gotoTrailer(final String trailerUrl)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
				}
			}
		});
		
		Intent intent = new Intent(this, TrailerActivity.class);
		intent.putExtra(TrailerActivity.TRAILER_URL, trailerUrl);
		this.startActivity(intent);
	}
	
	/**
	 * Called after a successful login. The stored session id is what isLoggedIn later checks, and
	 * the count is persisted through saveUserData.
	 */
	public void setLoginInfo(int downloads, String sessionId)
	{
		availableDownloads = downloads;
		DataManager.setPreference(this, DataManager.SESSION_ID, sessionId);
		saveUserData();
	}
	
	/**
	 * Only keeps the value in this activity instance; it is not persisted.
	 */
	public void setTemporaryPasswordCode(String tempPass)
	{
		this.temporaryPasswordCode = tempPass;
	}
	
	public String getTemporaryPasswordCode()
	{
		return temporaryPasswordCode;
	}
	
	/**
	 * Every change to the count goes through here or setLoginInfo, so preferences always hold the
	 * latest value.
	 */
	public void updateDownloadCount(int downloads)
	{
		availableDownloads = downloads;
		saveUserData();
	}
	
	/**
	 * Pauses downloads and clears their queue before wiping the session. The blank session id
	 * makes isLoggedIn return false, and the shared movie list is reset, so onResume reloads the
	 * cached list.
	 */
	public void clearLoginInfo()
	{
		availableDownloads = 0;
		
		DownloadManager.pauseDownload();
		DownloadManager.clearQueueOrder();
		
		DataManager.setPreference(this, DataManager.AVAILABLE_DOWNLOADS, availableDownloads);
		DataManager.setPreference(this, DataManager.SESSION_ID, "");
		DataManager.resetMovieList();
		
		updateDownloadCount(availableDownloads);		
	}

	private void saveUserData()
	{
		DataManager.setPreference(this, DataManager.AVAILABLE_DOWNLOADS, availableDownloads);
	}
	
	private void loadUserData()
	{
		availableDownloads = DataManager.getIntegerPreference(this, DataManager.AVAILABLE_DOWNLOADS);
	}
	
	/**
	 * Logged in means the stored session id is non-empty; clearLoginInfo blanks it and
	 * setLoginInfo fills it.
	 */
	public boolean isLoggedIn()
	{
		return (DataManager.getStringPreference(this,DataManager.SESSION_ID).length() != 0);
	}
	
	/**
	 * A separate flag from the session. receivedResponse sets it true after a successful re-login,
	 * and the ACCOUNT_EXISTS popup sets it false.
	 */
	public boolean hasLoggedIn()
	{
		return DataManager.getBooleanPreference(this, DataManager.HAS_LOGGED_IN);
	}

	public int getAvailableDownloads()
	{
		return availableDownloads;
	}
	
	/**
	 * The static flag changes at once on the caller's thread, while the view changes later on the
	 * UI thread. The flag lets onCreate restore the overlay after recreation.
	 */
	public void showLoadingOverlay()
	{
		loaderDisplay = true;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					View loader = findViewById(R.id.loading_overlay);

					if(loader != null)
					{
						loader.setVisibility(View.VISIBLE);

						// Block clicks
						loader.setOnClickListener(PMMainActivity.this);
					}
				}
			}
		});
	}
	
	/**
	 * Called by most navigation methods and by every network handler, so any screen change or
	 * network result removes the overlay.
	 */
	public void hideLoadingOverlay()
	{
		loaderDisplay = false;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!PMMainActivity.this.isFinishing())
				{
					View loader = findViewById(R.id.loading_overlay);
					
					if(loader != null)
					{
						findViewById(R.id.loading_overlay).setVisibility(View.GONE);
						
						// Unblock clicks
						loader.setOnClickListener(null);
					}
				}
			}
		});
	}
	
	/**
	 * Hides the overlay, then maps the response code to a popup, a re-login or both. codeInfo is
	 * the " (code: Name)" suffix from errorCodeString, and it is appended to each popup body.
	 */
	public void handleNetworkApiResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data)
	{
		hideLoadingOverlay();
		
		final String codeInfo = PMMainActivity.errorCodeString(data.mResponseCode);
		
		switch(data.mResponseCode)
		{
			// Success is handled by the requester, so nothing happens here.
			case CallbackConstants.SUCCESS: // Success
			{
				// Unused
			}
			break;
			
			case CallbackConstants.SUCCESS_INVALID_LANGUAGE: // Language unavailable
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.lang_unavailable);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case CallbackConstants.SUCCESS_TEMPORARY_PASSWORD_USED: // Temporary password
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.temporary_password);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case CallbackConstants.SERVER_ERROR: // Server Error
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.network_error;
				// The English prefix is a literal, not a StringManager id, and is joined directly
				// to the suffix, e.g. "Server Error (code: ServerError)".
				info.mBody = "Server Error" + codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case CallbackConstants.CODE_GENERATION_ERROR: // Generation Error
			case CallbackConstants.INVALID_API_KEY: // Invalid API key
			case CallbackConstants.INVALID_DOWNLOAD_REQUEST_CODE: // Download code invalid
			case CallbackConstants.INVALID_LICENSE_REQUEST_CODE: // License code invalid
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.request_error);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
					
			case CallbackConstants.PRODUCT_UNKNOWN_ERROR: // Parent prod and camp group
			case CallbackConstants.NO_CONTENT_FOUND: // No Content Found
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.content_not_found;
				info.mBodyIds.add(StringManager.ID.movie_unavailable);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
					
			// The login is wiped first. When the popup is dismissed, the stored API key is cleared
			// and the activity finishes, so the next launch starts over from the splash screen.
			case CallbackConstants.THIRD_PARTY_INACTIVE: // Third Party Inactive
			{
				clearLoginInfo();
				
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.service_unavailable);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, new OnDismissedListener()
				{
					@Override
					public void onDismissed()
					{
						DataManager.setPreference(PMMainActivity.this, DataManager.LOCAL_API_KEY, null);
					
						finish();
					}
				}, null, null);
			}
			break;
					
			case CallbackConstants.INVALID_NONCE: // Invalid nonce
			case CallbackConstants.INVALID_SESSION_ID: // Invalid session
			case CallbackConstants.SESSION_EXPIRED: // Session expired
			{
				// Session errors are not shown to the user. The failed request is kept, a login is
				// sent with the stored email and password, and this activity is set as the
				// listener so receivedResponse can re-queue the kept request once the login
				// succeeds.
				retryRequest = sentRequest;
						
				String email = DataManager.getStringPreference(this, DataManager.USER_EMAIL);
				String pass = DataManager.getStringPreference(this, DataManager.USER_PASSWORD);
						
				// Only the email is URL-encoded; the password is passed as stored.
				LoginRequest login = new LoginRequest(this, URLEncoder.encode(email), pass, null);
				login.responseListener = this;
				NetworkManager.getInstance().queueNetworkRequest(login);
			}
			break;
				
			case CallbackConstants.INVALID_PASSWORD: // Invalid password
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.incorrect_password);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case CallbackConstants.INVALID_VOUCHER_CODE: // Invalid Voucher Code
			case CallbackConstants.VOUCHER_CODE_REQUIRED: // Voucher Code Required
			case CallbackConstants.VOUCHER_CODE_INVALID: // Voucher Code invalid
			case CallbackConstants.VOUCHER_CODE_EXPIRED: // Voucher Code expired
			case CallbackConstants.VOUCHER_CODE_USED: // Voucher Code used
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.invalid_code);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
					
			// The login is wiped before the popup, so the menu shows "log in" afterwards.
			case CallbackConstants.INVALID_USERNAME_OR_PASSWORD: // Invalid username/password
			{
				clearLoginInfo();
				
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.login_error);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
						
			case CallbackConstants.INVALID_EMAIL_FORMAT: // Email invalid
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.invalid_email);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case CallbackConstants.INVALID_PASSWORD_FORMAT: // Invalid password format
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.invalid_password;
				info.mBodyIds.add(StringManager.ID.password_requirements);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case CallbackConstants.INVALID_COUNTRY_CODE: // Invalid country code
			{
				StringManager.getString(StringManager.ID.territory_support_error);
				
				// As with THIRD_PARTY_INACTIVE, the login is wiped and the activity finishes after
				// the API key is cleared on dismissal.
				clearLoginInfo();
				
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.territory_not_found;
				info.mBodyIds.add(StringManager.ID.territory_support_error);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, new OnDismissedListener()
				{
					@Override
					public void onDismissed()
					{
						DataManager.setPreference(PMMainActivity.this, DataManager.LOCAL_API_KEY, null);
						
						finish();
					}
				}, null, null);
			}
			break;
					
			case CallbackConstants.DECLINED_PRIVACY_POLICY: // Privacy policy accept required
			case CallbackConstants.DECLINED_TERMS_AND_CONDITIONS: // Terms and conditions accept required
			case CallbackConstants.AGE_NOT_CHECKED: // Age checked required
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.terms_not_accepted);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
					
			case CallbackConstants.PASSWORDS_DO_NOT_MATCH: // Passwords do not match
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.password_match_fail);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;

			// Code -1 also wipes the login before showing the generic network failure popup.
			case -1:
			{
				clearLoginInfo();
				
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.network_error;
				info.mBodyIds.add(StringManager.ID.generic_network_failure);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			// The login is wiped. Pressing the positive button also resets HAS_LOGGED_IN before
			// the login screen opens.
			case CallbackConstants.ACCOUNT_EXISTS: // Account already exists
			{
				clearLoginInfo();
				
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.already_registered);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, new OnPopupClickListener()
				{
					@Override
					public void onClick(View v)
					{
						DataManager.setPreference(PMMainActivity.this, DataManager.HAS_LOGGED_IN, false);
						
						gotoLogin();
					}
				});
			}
			break;
			
			// Unmapped codes show the server's own message followed by the code suffix, with no
			// localized body.
			default:
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.network_error;
				info.mBody = data.mErrorMessage;
				info.mBody += codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
		}
	}
	
	/**
	 * The message is shown as the popup body without translation.
	 */
	public void handleNetworkFailure(String errorMessage)
	{
		hideLoadingOverlay();
		
		PopupInfo info = new PopupInfo();
		info.mHeaderId = StringManager.ID.error;
		info.mBody = errorMessage;
		info.mPositiveId = StringManager.ID.ok;
		gotoPopup(info, false, null, null, null);
	}

	/**
	 * The status line is not used; every HTTP status failure gets the same check-connection popup.
	 */
	public void handleNetworkStatusLineFailure(StatusLine status)
	{
		hideLoadingOverlay();
		
		PopupInfo info = new PopupInfo();
		info.mHeaderId = StringManager.ID.general_network_error;
		info.mBodyIds.add(StringManager.ID.check_connection);
		info.mPositiveId = StringManager.ID.ok;
		gotoPopup(info, false, null, null, null);
	}
	
	public void handleNetworkExceptionFailure(Exception exception)
	{
		hideLoadingOverlay();
		
		// Both branches show the same popup. Only exceptions other than host and socket errors
		// also print a stack trace.
		if((exception instanceof UnknownHostException) || (exception instanceof SocketException))
		{
			PopupInfo info = new PopupInfo();
			info.mHeaderId = StringManager.ID.general_network_error;
			info.mBodyIds.add(StringManager.ID.check_connection);
			info.mPositiveId = StringManager.ID.ok;
			gotoPopup(info, false, null, null, null);
		}
		else
		{
			exception.printStackTrace();
			
			PopupInfo info = new PopupInfo();
			info.mHeaderId = StringManager.ID.general_network_error;
			info.mBodyIds.add(StringManager.ID.check_connection);
			info.mPositiveId = StringManager.ID.ok;
			gotoPopup(info, false, null, null, null);
		}
	}
	
	/**
	 * NetworkResponseListener callback that routes HTTP status failures to
	 * handleNetworkStatusLineFailure.
	 */
	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status)
	{
		if(this != null)
		{
			handleNetworkStatusLineFailure(status);
		}
	}
	
	/**
	 * NetworkResponseListener callback that routes thrown exceptions to
	 * handleNetworkExceptionFailure.
	 */
	@Override
	public void failedWithException(ApiRequest sentRequest, Exception exception)
	{
		if(this != null)
		{
			handleNetworkExceptionFailure(exception);
		}
	}
			
	/**
	 * In this class, this listener is attached only to the re-login request built in
	 * handleNetworkApiResponse, so a successful response is cast to a login response.
	 */
	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data)
	{
		if(this != null)
		{
			if(data.mResponseCode == CallbackConstants.SUCCESS)
			{
				// A successful re-login marks the user as having logged in, stores the new session
				// and count, and then queues retryRequest again.
				DataManager.setPreference(this, DataManager.HAS_LOGGED_IN, true);
				
				LoginRequest.Response login = (LoginRequest.Response) data;
				setLoginInfo(login.mAvailableDownloads, login.mSessionId);
				
				// Retry request
				NetworkManager.getInstance().queueNetworkRequest(retryRequest);
			}
			else if(data.mResponseCode == CallbackConstants.SUCCESS_TEMPORARY_PASSWORD_USED)
			{
				// A temporary-password response to a re-login is only logged; the kept request is
				// not retried.
				Log.e("Main", "Temporary PW provided hit");
			}
			else if(data.mResponseCode == CallbackConstants.INVALID_USERNAME_OR_PASSWORD)
			{
				// The stored credentials no longer work, so the login is wiped and the popup's
				// button, labelled log in, opens the login screen.
				clearLoginInfo();
				
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.session_expired_error);
				info.mPositiveId = StringManager.ID.log_in;
				gotoPopup(info, false, null, null, new OnPopupClickListener()
				{
					@Override
					public void onClick(View v)
					{
						gotoLogin();
					}
				});
			}
			else
			{
				// Any other code goes through the normal mapping, so a further session error
				// starts another re-login.
				handleNetworkApiResponse(sentRequest, data);
			}
		}
	}

	/**
	 * Builds the suffix appended to popup bodies: " (code: Name)" for known server codes and "
	 * (code)" otherwise. For example, an unlisted 12345 gives " (12345)". The leading space lets
	 * callers append it straight after other text.
	 */
	public static String errorCodeString(int code)
	{
		String ret = " (" + code + ": ";
		
		switch(code)
		{
			case CallbackConstants.SERVER_ERROR:
			{
				ret += "ServerError)";
			}
			break;
			
			case CallbackConstants.UNKNOWN_WHITE_LABEL_ERROR:
			{
				ret += "UnknownWhiteLabel)";
			}
			break;
			
			case CallbackConstants.UNKNOWN_CAMPAIN_GROUP_ERROR:
			{
				ret += "UnknownCampaignGroupError)";
			}
			break;
			
			case CallbackConstants.UNKNOWN_DEVICE_ERROR:
			{
				ret += "UnknownDeviceError)";
			}
			break;
			
			case CallbackConstants.UNKNOWN_CONSUMER_ERROR:
			{
				ret += "UnknownConsumerError)";
			}
			break;
			
			case CallbackConstants.UNKNOWN_SESSION_ERROR:
			{
				ret += "UnknownSessionError)";
			}
			break;
			
			case CallbackConstants.CODE_GENERATION_ERROR:
			{
				ret += "CodeGenerationError)";
			}
			break;
			
			case CallbackConstants.PRODUCT_UNKNOWN_ERROR:
			{
				ret += "ParentProductIsNotAssociatedWithCampaignGroup)";
			}
			break;
			
			case CallbackConstants.SESSION_ERROR:
			{
				ret += "SessionError)";
			}
			break;
			
			case CallbackConstants.REGISTRATION_FAILED:
			{
				ret += "RegistrationFailed)";
			}
			break;
			
			case CallbackConstants.FAILED_TO_REGISTER_DEVICE:
			{
				ret += "FailedToRegisterDevice)";
			}
			break;
			
			case CallbackConstants.FAILED_TO_UPDATE_DOWNLOAD_STATE:
			{
				ret += "FailedToUpdateDownloadState)";
			}
			break;
			
			case CallbackConstants.FAILED_TO_SEND_EMAIL:
			{
				ret += "FailedToSendEmail)";
			}
			break;
			
			case CallbackConstants.FAILED_TO_REDEEM_VOUCHER:
			{
				ret += "FailedToRedeemVoucher)";
			}
			break;
			
			case CallbackConstants.THIRD_PARTY_INACTIVE:
			{
				ret += "ThirdPartyInactive)";
			}
			break;
			
			case CallbackConstants.INVALID_API_KEY:
			{
				ret += "InvalidApiKey)";
			}
			break;
			
			case CallbackConstants.INVALID_NONCE:
			{
				ret += "InvalidNonce)";
			}
			break;
			
			case CallbackConstants.INVALID_SESSION_ID:
			{
				ret += "InvalidSession)";
			}
			break;
			
			case CallbackConstants.INVALID_TEMPORARY_PASSWORD:
			{
				ret += "InvalidTemporaryPasswordCode)";
			}
			break;
			
			case CallbackConstants.INVALID_PASSWORD:
			{
				ret += "InvalidPassword)";
			}
			break;
			
			case CallbackConstants.INVALID_VOUCHER_CODE:
			{
				ret += "InvalidVoucherCode)";
			}
			break;
			
			case CallbackConstants.INVALID_USERNAME_OR_PASSWORD:
			{
				ret += "InvalidUsernameOrPassword)";
			}
			break;
			
			case CallbackConstants.INVALID_DOWNLOAD_REQUEST_CODE:
			{
				ret += "InvalidDownloadRequestCode)";
			}
			break;
			
			case CallbackConstants.INVALID_LICENSE_REQUEST_CODE:
			{
				ret += "InvalidLicenseRequestCode)";
			}
			break;
			
			case CallbackConstants.INVALID_EMAIL_FORMAT:
			{
				ret += "InvalidEmailFormat)";
			}
			break;
			
			case CallbackConstants.INVALID_PASSWORD_FORMAT:
			{
				ret += "InvalidPasswordFormat)";
			}
			break;
			
			case CallbackConstants.INVALID_COUNTRY_CODE:
			{
				ret += "InvalidCountryCode)";
			}
			break;
			
			case CallbackConstants.SESSION_EXPIRED:
			{
				ret += "SessionExpired)";
			}
			break;
			
			case CallbackConstants.DEVICE_ID_REQUIRED:
			{
				ret += "DeviceIdRequired)";
			}
			break;
			
			case CallbackConstants.DECLINED_PRIVACY_POLICY:
			{
				ret += "DeclinedPrivacyPolicy)";
			}
			break;
			
			case CallbackConstants.DECLINED_TERMS_AND_CONDITIONS:
			{
				ret += "DeclinedTermsAndConditions)";
			}
			break;
			
			case CallbackConstants.AGE_NOT_CHECKED:
			{
				ret += "AgeNotChecked)";
			}
			break;
			
			case CallbackConstants.ACCOUNT_EXISTS:
			{
				ret += "AccountExists)";
			}
			break;
			
			case CallbackConstants.VOUCHER_CODE_REQUIRED:
			{
				ret += "VoucherCodeRequired)";
			}
			break;
			
			case CallbackConstants.VOUCHER_CODE_INVALID:
			{
				ret += "VoucherCodeInvalid)";
			}
			break;
			
			case CallbackConstants.VOUCHER_CODE_EXPIRED:
			{
				ret += "VoucherCodeExpired)";
			}
			break;
			
			case CallbackConstants.VOUCHER_CODE_USED:
			{
				ret += "VoucherCodeUsed)";
			}
			break;
			
			case CallbackConstants.NOT_ENOUGH_CREDITS:
			{
				ret += "NotEnoughCredits)";
			}
			break;
			
			case CallbackConstants.DEVICE_MODEL_REQUIRED:
			{
				ret += "DeviceModelRequired)";
			}
			break;
			
			case CallbackConstants.FAILED_TO_REDEEM_PRODUCT:
			{
				ret += "FailedToRedeemProduct)";
			}
			break;
			
			case CallbackConstants.PASSWORDS_DO_NOT_MATCH:
			{
				ret += "PasswordsDoNotMatch)";
			}
			break;
			
			case CallbackConstants.NO_CONTENT_FOUND:
			{
				ret += "NoContentFound)";
			}
			break;
			
			case CallbackConstants.INVALID_REDEMPTION:
			{
				ret += "InvalidRedemption)";
			}
			break;
			
			case CallbackConstants.AUTO_REDEMPTION_UNAVAILABLE:
			{
				ret += "AutomaticRedemptionUnavailable)";
			}
			break;
			
			case CallbackConstants.DELIVERY_TYPE_NOT_ALLOWED:
			{
				ret += "DeliveryTypeNotAllowed)";
			}
			break;
			
			case CallbackConstants.PARENT_PRODUCT_NOT_REDEEMED:
			{
				ret += "ParentProductNotRedeemed)";
			}
			break;
			
			case CallbackConstants.PURCHASE_LOCATION_REQUIRED:
			{
				ret += "PurchaseLocationRequired)";
			}
			break;
			
			case CallbackConstants.CHILD_PRODUCT_NOT_ACTIVE:
			{
				ret += "ChildProductNotActive)";
			}
			break;
			
			case CallbackConstants.DOWNLOAD_LIMIT_EXCEEDED:
			{
				ret += "DownloadLimitExceeded)";
			}
			break;
			
			case CallbackConstants.NOT_PRIMARY_DEVICE:
			{
				ret += "NotPrimaryDevice)";
			}
			break;
			
			case CallbackConstants.VOUCHER_REDEMPTION_UNAVAILABLE:
			{
				ret += "VoucherRedemptionUnavailable)"; 
			}
			break;
			
			case CallbackConstants.PROMOTION_UNAVAILABLE:
			{
				ret += "PromotionUnavailable)";
			}
			break;
			
			case CallbackConstants.MOVIE_CREDIT_REDEMPTION_UNAVAILABLE:
			{
				ret += "MovieCreditRedemptionUnavailable)";
			}
			break;
			
			case CallbackConstants.DOWNLOAD_UNAVAILABLE:
			{
				ret += "DownloadUnavailable)";
			}
			break;
			
			default:
				// The default replaces the whole prefix rather than appending to it, so unknown
				// codes get no name and no trailing colon.
				ret = " (" + code + ")";
		}
		
		return ret;
	}
}
