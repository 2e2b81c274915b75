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
	private PopupWindow actionOverflow;
	
	private final String DOWNLOAD_BUNDLE_EXTRA = "pm.DOWNLOAD_BUNDLE_EXTRA";
	private final int REQUEST_RADIUS_PLAYER = 20225;
	
	private static RedeemMoviesFragment redeemFrag = null;
	
	private static boolean loaderDisplay = false;
	private static boolean optionsEnabled = false;
	
	private int availableDownloads = 0;
	
	private String temporaryPasswordCode = "";
	public String createCode = "";
	public String createEmail = "";
	public String createPass = "";
	public String createConfirmPass = "";
	
	private ApiRequest retryRequest = null;
	
	private int popupId = -1;
	
	public void resetPopupId()
	{
		popupId = -1;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NetworkManager.getInstance().initNetworkManager(this);
		
		super.onCreate(savedInstanceState);
					
		try
		{
			Intent intent = new Intent(this, DownloadManager.class);
			this.startService(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setContentView(R.layout.root_layout);
		
		StringManager.initManager(this);
		OptionalDialogDisplayManager.getInstance().initManager(this);
		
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
		actionOverflow = new PopupWindow(overFlowOptions, getResources().getDimensionPixelSize(R.dimen.nav_pull_width), getResources().getDimensionPixelSize(R.dimen.nav_pull_height));
		
		findViewById(R.id.menu_button).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.browse_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.help_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.account_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.about_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.download_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.logout_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.code_nav_text).setOnClickListener(this);
		
		updateLocalization();
		
		if(savedInstanceState == null)
		{
			String key = DataManager.getStringPreference(this, "pm.LOCAL_API_KEY");
			key.length();
			
			gotoSplash();
		}
		
		if(loaderDisplay == true)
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
		
		outState.putInt(DOWNLOAD_BUNDLE_EXTRA, availableDownloads);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		Intent service_start = new Intent(this, DownloadManager.class);
		this.startService(service_start);
		
		updateDownloadCount(availableDownloads);
		
		DownloadManager.validateDownloads();
		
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
		
		dismissPopupFragment();
	}

	@Override
	protected void onDestroy()
	{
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
		switch(v.getId())
		{
			case R.id.browse_nav_text:
			{
				gotoMovieList();
			}
			break;
			
			case R.id.download_nav_text:
			{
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
				if(isLoggedIn() == true)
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
		Fragment checkPopup = getFragmentManager().findFragmentByTag("POPUP");
		
		if((checkPopup != null) && (checkPopup.isVisible() == true) && (popupId != -1))
		{
			getFragmentManager().popBackStack(popupId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			popupId = -1;
		}
		else if(actionOverflow.isShowing() == true)
		{
			actionOverflow.dismiss();
		}
		else
		{
			boolean backHandled = fragmentBackPress();

			if(backHandled == false)
			{
				hideLoadingOverlay();
				
				super.onBackPressed();
			}
		}
	}
	
	public void dismissMenuWindow()
	{
		if(actionOverflow.isShowing() == true)
		{
			actionOverflow.dismiss();
		}
	}

	private boolean fragmentBackPress()
	{
		boolean backHandled = false;
		
		Fragment checkAccount = getFragmentManager().findFragmentByTag("ACCOUNT");
		Fragment checkDetails = getFragmentManager().findFragmentByTag("EPISODIC_DETAILS");
		Fragment checkDetails2 = getFragmentManager().findFragmentByTag("DETAILS");
		Fragment checkPromo = getFragmentManager().findFragmentByTag("PROMO");
		
		if((checkAccount != null) && (checkAccount.isVisible() == true))
		{
			backHandled = ((AccountFragment) checkAccount).onBackPressed();
		}
		else if((checkDetails != null) && (checkDetails.isVisible() == true))
		{
			backHandled = ((EpisodicDetailsFragment) checkDetails).onBackPressed();
		}
		else if((checkDetails2 != null) && (checkDetails2.isVisible() == true))
		{
			backHandled = ((DetailsFragment) checkDetails2).onBackPressed();
		}
		else if((checkPromo != null) && (checkPromo.isVisible() == true))
		{
			backHandled = ((SpecialPromoFragment) checkPromo).onBackPressed();
		}
		
		return backHandled;
	}
	
	private void dismissPopupFragment()
	{
		Fragment checkPopup = getFragmentManager().findFragmentByTag("POPUP");
		
		if((checkPopup != null) && (checkPopup.isVisible() == true))
		{
			int mode = checkPopup.getArguments().getInt("PM.popup_id");
			
			if(mode == 1)
			{
				getFragmentManager().popBackStack();
			}
		}
	}
	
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
			findViewById(R.id.shadow).setVisibility(View.GONE);
		}
		catch(Exception e)
		{}
	}
	
	public void showShadow()
	{
		try
		{
			findViewById(R.id.shadow).setVisibility(View.VISIBLE);
		}
		catch(Exception e)
		{}
	}

	private void updateLocalization()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
				{
					((TextView)actionOverflow.getContentView().findViewById(R.id.download_nav_text)).setText(StringManager.getString(StringManager.ID.download_manager));
					((TextView)actionOverflow.getContentView().findViewById(R.id.browse_nav_text)).setText(StringManager.getString(StringManager.ID.my_collection));
					((TextView)actionOverflow.getContentView().findViewById(R.id.help_nav_text)).setText(StringManager.getString(StringManager.ID.help));
					((TextView)actionOverflow.getContentView().findViewById(R.id.account_nav_text)).setText(StringManager.getString(StringManager.ID.settings));
					((TextView)actionOverflow.getContentView().findViewById(R.id.code_nav_text)).setText(StringManager.getString(StringManager.ID.menu_redemption_code));
					
					if(isLoggedIn() == true)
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
	
	public final void gotoLocation()
	{
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.fragment_container, new LocationFragment());
		trans.commit();
	}
	
	public final void gotoSplash()
	{
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.fragment_container, new SplashFragment());
		trans.commit();
	}
	
	public final synchronized void gotoPopup(final PopupInfo info, final boolean isCancelable, final OnDismissedListener dismissCallback, final OnPopupClickListener negativeCallback, final OnPopupClickListener positiveCallback)
	{
		gotoPopup(info, isCancelable, dismissCallback, negativeCallback, positiveCallback, -1, -1, true, -1);
	}
	
	public final synchronized void gotoPopup(final PopupInfo info, final boolean isCancelable, final OnDismissedListener dismissCallback, final OnPopupClickListener negativeCallback, final OnPopupClickListener positiveCallback, final boolean isDismissable)
	{
		gotoPopup(info, isCancelable, dismissCallback, negativeCallback, positiveCallback, -1, -1, isDismissable, -1);
	}
	
	public final synchronized void gotoPopup(final PopupInfo info, final boolean isCancelable, final OnDismissedListener dismissCallback, final OnPopupClickListener negativeCallback, final OnPopupClickListener positiveCallback, final int mediacoreId, final int itemId, final boolean isDismissable)
	{
		gotoPopup(info, isCancelable, dismissCallback, negativeCallback, positiveCallback, mediacoreId, itemId, isDismissable, -1);
	}
	
	public final synchronized void gotoPopup(final PopupInfo info, final boolean isCancelable, final OnDismissedListener dismissCallback, final OnPopupClickListener negativeCallback, final OnPopupClickListener positiveCallback, final int mediacoreId, final int itemId, final boolean isDismissable, final int id)
	{
		if(popupId == -1)
		{
			final Bundle args = new Bundle();
			args.putSerializable("PM.serializable_extra_info", info);
			args.putBoolean("PM.boolean_extra_checkbox", isCancelable);
			args.putInt("PM.int_extra_movie_id", mediacoreId);
			args.putInt("PM.int_extra_child_id", itemId);
			args.putBoolean("PM.boolean_extra_dismissable", isDismissable);
			args.putInt("PM.popup_id", id);

			PopupFragment.resetListeners();
			
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e1)
			{}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
					{
						actionOverflow.dismiss();

						PopupFragment frag = new PopupFragment();
						frag.setNegativeListener(negativeCallback);
						frag.setPositiveListener(positiveCallback);
						frag.setDismissedListener(dismissCallback);
						frag.setArguments(args);
						final FragmentTransaction trans = getFragmentManager().beginTransaction();
						trans.addToBackStack(null);
						
						try
						{
							popupId = frag.show(trans, "POPUP");
						}
						catch(Exception e)
						{}
					}
				}
			});
		}
	}
	
	public final synchronized void gotoDisplayPopup(final PopupInfo info)
	{
		if(getFragmentManager().findFragmentByTag("POPUP") == null)
		{
			final Bundle args = new Bundle();
			args.putSerializable("PM.serializable_extra_info", info);

			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e1)
			{}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public final void gotoForgotPassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
				{
					actionOverflow.dismiss();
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
	
	public final void gotoTemporaryPassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
				{
					actionOverflow.dismiss();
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
	
	public final void gotoLogin()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public final void gotoMovieList()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public final void gotoRedeemList(final ArrayList<Long> autoRedeems)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
				{
					actionOverflow.dismiss();
					clearToRootFragment();
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					redeemFrag = new RedeemMoviesFragment();				
					Bundle bundle = new Bundle();
					bundle.putSerializable("pm.AUTO_REDEEM_PARENTS", autoRedeems);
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
	
	public final void updateRedeemList(final BaseItem child)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false) && (redeemFrag != null))
				{
					redeemFrag.updateList(child);
				}
			}
		});
	}
	
	public final void gotoDownloadManager(final boolean scrollToCurrent, final int movieId, final int childId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
				{
					actionOverflow.dismiss();
					clearToRootFragment();
					hideLoadingOverlay();
					
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					DownloadManagerFragment frag = new DownloadManagerFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("pm.POPUP_KEY", scrollToCurrent);
					bundle.putInt("pm.MOVIE_ID", movieId);
					bundle.putInt("pm.CHILD_ID", childId);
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
	
	public final void gotoHelp()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public final void gotoLostCode()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public final void gotoEnterCode()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public final void gotoAccount()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public final void gotoChangePassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public final void gotoDetails(final BaseItem item, final boolean isRedeemable)
	{
		gotoDetails(item, isRedeemable, false);
	}
	
	public final void gotoDetails(final BaseItem item, final boolean isRedeemable, final boolean isTpp)
	{
		if(item instanceof MovieItem)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
					{
						actionOverflow.dismiss();
						FragmentTransaction trans = getFragmentManager().beginTransaction();
						DetailsFragment frag = new DetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable("pm.MOVIE_ITEM", item);
						bundle.putSerializable("pm.REDEEM", isRedeemable);
						bundle.putSerializable("pm.SELECTED", isTpp);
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
					if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
					{
						actionOverflow.dismiss();
						FragmentTransaction trans = getFragmentManager().beginTransaction();
						EpisodicDetailsFragment frag = new EpisodicDetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable("pm.MOVIE_ITEM", item);
						bundle.putSerializable("pm.REDEEM", isRedeemable);
						frag.setArguments(bundle);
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
	
	public final void gotoRadius60Player(final BaseItem item, final int episode)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
				{
					actionOverflow.dismiss();
				}
			}
		});
		
		Intent intent = new Intent(this, Radius60PlayerActivity.class);
		intent.putExtra("pm.MOVIE_ITEM", item);
		intent.putExtra("pm.EPISODE", episode);
		this.startActivityForResult(intent, REQUEST_RADIUS_PLAYER);
	}
	
	public final void gotoSpecialPromo(final BaseItem promoContent)
	{
		actionOverflow.dismiss();
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
				{
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putSerializable("pm.PROMO_CONTENT", promoContent);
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
		if(REQUEST_RADIUS_PLAYER == requestCode)
		{
			if(resultCode == 1)
			{
				int errCode = data.getIntExtra("pmg.ERROR_ID", 0);
				
				switch(errCode)
				{
					case -15:
					case -14:
					case -13:
					case -12:
					case -11:
					case -10:
					case -9:
					case -8:
					case -7:
					case -6:
					case -5:
					case -4:
					case -3:
					case -2:
					case -1:
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e1)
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
					
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e1)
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
					
					default:
					{
						try
						{
							Thread.sleep(100);
						}
						catch(InterruptedException e1)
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
			else if(resultCode == 2)
			{
				final int errCode = data.getIntExtra("pmg.ERROR_ID", 0);
				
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
	
	private String additionalInfo(int code)
	{
		String ret = "(" + code + " - ";
		
		switch(code)
		{
			case -15:
			{
				ret += "PRDY_MEDIA_ERROR_SEEK_FAILED)";
			}
			break;
			
			case -14:
			{
				ret += "PRDY_MEDIA_ERROR_SEEK_BEYOND_DURATION)";
			}
			break;
			
			case -13:
			{
				ret += "PRDY_MEDIA_ERROR_PLAYER_ERROR)";
			}
			break;
			
			case -12:
			{
				ret += "PRDY_MEDIA_ERROR_NOT_DRM)";
			}
			break;
			
			case -11:
			{
				ret += "PRDY_MEDIA_ERROR_FILE_NOT_FOUND)";
			}
			break;
			
			case -10:
			{
				ret += "PRDY_MEDIA_ERROR_NETWORK)";
			}
			break;
			
			case -9:
			{
				ret += "PRDY_MEDIA_ERROR_CONTENT_CORRUPT)";
			}
			break;
			
			case -8:
			{
				ret += "PRDY_MEDIA_ERROR_LICENSE_EXPIRED)";
			}
			break;
			
			case -7:
			{
				ret += "PRDY_MEDIA_ERROR_INVALID_LICENSE)";
			}
			break;
			
			case -6:
			{
				ret += "PRDY_MEDIA_ERROR_DATA_COMPLETE)";
			}
			break;
			
			case -5:
			{
				ret += "PRDY_MEDIA_ERROR_NO_DATA)";
			}
			break;
			
			case -4:
			{
				ret += "PRDY_MEDIA_ERROR_OUT_OF_MEMORY)";
			}
			break;
			
			case -3:
			{
				ret += "PRDY_MEDIA_ERROR_INVALID_FILE)";
			}
			break;
			
			case -2:
			{
				ret += "PRDY_MEDIA_ERROR_INVALID_ARG)";
			}
			break;
			
			case -1:
			{
				ret += "PRDY_MEDIA_ERROR_FAIL)";
			}
			break;
			
			case 1:
			{
				ret += "MISSING_AUDIO)";
			}
			break;
			
			case 2:
			{
				ret += "MISSING_SUB)";
			}
			break;
			
			case 3:
			{
				ret += "MISSING_VIDEO)";
			}
			break;
			
			case 4:
			{
				ret += "MISSING_TRACK)";
			}
			break;
			
			case 5:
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
	
	public final void gotoTrailer(final String trailerUrl)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
				{
					actionOverflow.dismiss();
				}
			}
		});
		
		Intent intent = new Intent(this, TrailerActivity.class);
		intent.putExtra("pm.TRAILER_URL", trailerUrl);
		this.startActivity(intent);
	}
	
	public void setLoginInfo(int downloads, String sessionId)
	{
		availableDownloads = downloads;
		DataManager.setPreference(this, "pm.SESSION_ID", sessionId);
		saveUserData();
	}
	
	public void setTemporaryPasswordCode(String tempPass)
	{
		this.temporaryPasswordCode = tempPass;
	}
	
	public String getTemporaryPasswordCode()
	{
		return temporaryPasswordCode;
	}
	
	public void updateDownloadCount(int downloads)
	{
		availableDownloads = downloads;
		saveUserData();
	}
	
	public void clearLoginInfo()
	{
		availableDownloads = 0;
		
		DownloadManager.pauseDownload();
		DownloadManager.clearQueueOrder();
		
		DataManager.setPreference(this, "pm.AVAILABLE_DOWNLOADS", availableDownloads);
		DataManager.setPreference(this, "pm.SESSION_ID", "");
		DataManager.resetMovieList();
		
		updateDownloadCount(availableDownloads);		
	}

	private void saveUserData()
	{
		DataManager.setPreference(this, "pm.AVAILABLE_DOWNLOADS", availableDownloads);
	}
	
	private void loadUserData()
	{
		availableDownloads = DataManager.getIntegerPreference(this, "pm.AVAILABLE_DOWNLOADS");
	}
	
	public boolean isLoggedIn()
	{
		return (DataManager.getStringPreference(this,"pm.SESSION_ID").length() != 0);
	}
	
	public boolean hasLoggedIn()
	{
		return DataManager.getBooleanPreference(this, "pm.HAS_LOGGED_IN");
	}

	public int getAvailableDownloads()
	{
		return availableDownloads;
	}
	
	public void showLoadingOverlay()
	{
		loaderDisplay = true;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public void hideLoadingOverlay()
	{
		loaderDisplay = false;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((PMMainActivity.this != null) && (PMMainActivity.this.isFinishing() == false))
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
	
	public void handleNetworkApiResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data)
	{
		hideLoadingOverlay();
		
		final String codeInfo = PMMainActivity.errorCodeString(data.mResponseCode);
		
		switch(data.mResponseCode)
		{
			case 10000: // Success
			{
				// Unused
			}
			break;
			
			case 10001: // Language unavailable
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.lang_unavailable);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case 10003: // Temporary password
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.temporary_password);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case 20000: // Server Error
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.network_error;
				info.mBody = "Server Error" + codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case 20006: // Generation Error
			case 30001: // Invalid API key
			case 40006: // Download code invalid
			case 40007: // License code invalid
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.request_error);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
					
			case 20007: // Parent prod and camp group
			case 40025: // No Content Found
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.content_not_found;
				info.mBodyIds.add(StringManager.ID.movie_unavailable);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
					
			case 30000: // Third Party Inactive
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
						DataManager.setPreference(PMMainActivity.this, "pm.LOCAL_API_KEY", null);
					
						finish();
					}
				}, null, null);
			}
			break;
					
			case 40000: // Invalid nonce
			case 40001: // Invalid session
			case 40011: // Session expired
			{
				retryRequest = sentRequest;
						
				String email = DataManager.getStringPreference(this, "pm.USER_EMAIL");
				String pass = DataManager.getStringPreference(this, "pm.USER_PASSWORD");
						
				LoginRequest login = new LoginRequest(this, URLEncoder.encode(email), pass, null);
				login.responseListener = this;
				NetworkManager.getInstance().queueNetworkRequest(login);
			}
			break;
				
			case 40003: // Invalid password
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.incorrect_password);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case 40004: // Invalid Voucher Code
			case 40017: // Voucher Code Required
			case 40018: // Voucher Code invalid
			case 40019: // Voucher Code expired
			case 40020: // Voucher Code used
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.invalid_code);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
					
			case 40005: // Invalid username/password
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
						
			case 40008: // Email invalid
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.invalid_email);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case 40009: // Invalid password format
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.invalid_password;
				info.mBodyIds.add(StringManager.ID.password_requirements);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
			
			case 40010: // Invalid country code
			{
				StringManager.getString(StringManager.ID.territory_support_error);
				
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
						DataManager.setPreference(PMMainActivity.this, "pm.LOCAL_API_KEY", null);
						
						finish();
					}
				}, null, null);
			}
			break;
					
			case 40013: // Privacy policy accept required
			case 40014: // Terms and conditions accept required
			case 40015: // Age checked required
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.terms_not_accepted);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;
					
			case 40024: // Passwords do not match
			{
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.error;
				info.mBodyIds.add(StringManager.ID.password_match_fail);
				info.mBody = codeInfo;
				info.mPositiveId = StringManager.ID.ok;
				gotoPopup(info, false, null, null, null);
			}
			break;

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
			
			case 40016: // Account already exists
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
						DataManager.setPreference(PMMainActivity.this, "pm.HAS_LOGGED_IN", false);
						
						gotoLogin();
					}
				});
			}
			break;
			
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
	
	public void handleNetworkFailure(String errorMessage)
	{
		hideLoadingOverlay();
		
		PopupInfo info = new PopupInfo();
		info.mHeaderId = StringManager.ID.error;
		info.mBody = errorMessage;
		info.mPositiveId = StringManager.ID.ok;
		gotoPopup(info, false, null, null, null);
	}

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
	
	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status)
	{
		if(this != null)
		{
			handleNetworkStatusLineFailure(status);
		}
	}
	
	@Override
	public void failedWithException(ApiRequest sentRequest, Exception exception)
	{
		if(this != null)
		{
			handleNetworkExceptionFailure(exception);
		}
	}
			
	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data)
	{
		if(this != null)
		{
			if(data.mResponseCode == 10000)
			{
				DataManager.setPreference(this, "pm.HAS_LOGGED_IN", true);
				
				LoginRequest.Response login = (LoginRequest.Response) data;
				setLoginInfo(login.mAvailableDownloads, login.mSessionId);
				
				// Retry request
				NetworkManager.getInstance().queueNetworkRequest(retryRequest);
			}
			else if(data.mResponseCode == 10003)
			{
				Log.e("Main", "Temporary PW provided hit");
			}
			else if(data.mResponseCode == 40005)
			{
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
				handleNetworkApiResponse(sentRequest, data);
			}
		}
	}

	public static String errorCodeString(int code)
	{
		String ret = " (" + code + ": ";
		
		switch(code)
		{
			case 20000:
			{
				ret += "ServerError)";
			}
			break;
			
			case 20001:
			{
				ret += "UnknownWhiteLabel)";
			}
			break;
			
			case 20002:
			{
				ret += "UnknownCampaignGroupError)";
			}
			break;
			
			case 20003:
			{
				ret += "UnknownDeviceError)";
			}
			break;
			
			case 20004:
			{
				ret += "UnknownConsumerError)";
			}
			break;
			
			case 20005:
			{
				ret += "UnknownSessionError)";
			}
			break;
			
			case 20006:
			{
				ret += "CodeGenerationError)";
			}
			break;
			
			case 20007:
			{
				ret += "ParentProductIsNotAssociatedWithCampaignGroup)";
			}
			break;
			
			case 20008:
			{
				ret += "SessionError)";
			}
			break;
			
			case 20009:
			{
				ret += "RegistrationFailed)";
			}
			break;
			
			case 20010:
			{
				ret += "FailedToRegisterDevice)";
			}
			break;
			
			case 20011:
			{
				ret += "FailedToUpdateDownloadState)";
			}
			break;
			
			case 20012:
			{
				ret += "FailedToSendEmail)";
			}
			break;
			
			case 20013:
			{
				ret += "FailedToRedeemVoucher)";
			}
			break;
			
			case 30000:
			{
				ret += "ThirdPartyInactive)";
			}
			break;
			
			case 30001:
			{
				ret += "InvalidApiKey)";
			}
			break;
			
			case 40000:
			{
				ret += "InvalidNonce)";
			}
			break;
			
			case 40001:
			{
				ret += "InvalidSession)";
			}
			break;
			
			case 40002:
			{
				ret += "InvalidTemporaryPasswordCode)";
			}
			break;
			
			case 40003:
			{
				ret += "InvalidPassword)";
			}
			break;
			
			case 40004:
			{
				ret += "InvalidVoucherCode)";
			}
			break;
			
			case 40005:
			{
				ret += "InvalidUsernameOrPassword)";
			}
			break;
			
			case 40006:
			{
				ret += "InvalidDownloadRequestCode)";
			}
			break;
			
			case 40007:
			{
				ret += "InvalidLicenseRequestCode)";
			}
			break;
			
			case 40008:
			{
				ret += "InvalidEmailFormat)";
			}
			break;
			
			case 40009:
			{
				ret += "InvalidPasswordFormat)";
			}
			break;
			
			case 40010:
			{
				ret += "InvalidCountryCode)";
			}
			break;
			
			case 40011:
			{
				ret += "SessionExpired)";
			}
			break;
			
			case 40012:
			{
				ret += "DeviceIdRequired)";
			}
			break;
			
			case 40013:
			{
				ret += "DeclinedPrivacyPolicy)";
			}
			break;
			
			case 40014:
			{
				ret += "DeclinedTermsAndConditions)";
			}
			break;
			
			case 40015:
			{
				ret += "AgeNotChecked)";
			}
			break;
			
			case 40016:
			{
				ret += "AccountExists)";
			}
			break;
			
			case 40017:
			{
				ret += "VoucherCodeRequired)";
			}
			break;
			
			case 40018:
			{
				ret += "VoucherCodeInvalid)";
			}
			break;
			
			case 40019:
			{
				ret += "VoucherCodeExpired)";
			}
			break;
			
			case 40020:
			{
				ret += "VoucherCodeUsed)";
			}
			break;
			
			case 40021:
			{
				ret += "NotEnoughCredits)";
			}
			break;
			
			case 40022:
			{
				ret += "DeviceModelRequired)";
			}
			break;
			
			case 40023:
			{
				ret += "FailedToRedeemProduct)";
			}
			break;
			
			case 40024:
			{
				ret += "PasswordsDoNotMatch)";
			}
			break;
			
			case 40025:
			{
				ret += "NoContentFound)";
			}
			break;
			
			case 40026:
			{
				ret += "InvalidRedemption)";
			}
			break;
			
			case 40027:
			{
				ret += "AutomaticRedemptionUnavailable)";
			}
			break;
			
			case 40028:
			{
				ret += "DeliveryTypeNotAllowed)";
			}
			break;
			
			case 40029:
			{
				ret += "ParentProductNotRedeemed)";
			}
			break;
			
			case 40030:
			{
				ret += "PurchaseLocationRequired)";
			}
			break;
			
			case 40031:
			{
				ret += "ChildProductNotActive)";
			}
			break;
			
			case 40032:
			{
				ret += "DownloadLimitExceeded)";
			}
			break;
			
			case 40033:
			{
				ret += "NotPrimaryDevice)";
			}
			break;
			
			case 40034:
			{
				ret += "VoucherRedemptionUnavailable)"; 
			}
			break;
			
			case 40035:
			{
				ret += "PromotionUnavailable)";
			}
			break;
			
			case 40036:
			{
				ret += "MovieCreditRedemptionUnavailable)";
			}
			break;
			
			case 40037:
			{
				ret += "DownloadUnavailable)";
			}
			break;
			
			default:
				ret = " (" + code + ")";
		}
		
		return ret;
	}
}
