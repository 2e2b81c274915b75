/*
 * Plays a video full screen on a SurfaceView, taking its URL string from the TRAILER_URL intent
 * extra, and lets the user drive it through a MediaController subclass that reaches the player via
 * the activity's own MediaPlayerControl methods. onCreate creates the player and closes the screen
 * when that fails; surfaceCreated attaches the display, and onPrepared wires the controller, seeks
 * to the saved position and starts. onPause saves the position and onResume seeks back and
 * restarts once prepared. playerStopped, set between onStop and onStart, makes the control methods
 * return zero or do nothing, and completion or the back key ends the activity.
 */
package com.ralvora.privilege3;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;

import java.util.Timer;
import java.util.TimerTask;

public class TrailerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl
{
	/**
	 * Intent extra key whose value must be a URL string; it is parsed with Uri.parse.
	 */
	public static final String TRAILER_URL = "pm.TRAILER_URL";
    private MediaPlayer player;
    private TrailerMediaController controller;
    /**
     * Set only in onPrepared and never cleared; it gates the player calls in onPause, onResume,
     * surfaceDestroyed and the back key handler.
     */
    private boolean isPrepared;
    /**
     * Playback position in milliseconds, saved in onPause and sought to by onResume and
     * onPrepared; 0 means start from the beginning.
     */
    private int trailerPosition = 0;
    /**
     * True from onStop until the next onStart, and after onDestroy.
     */
    private boolean playerStopped = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trailer);
        
        String trailerUrl = getIntent().getStringExtra(TRAILER_URL);
        controller = new TrailerMediaController(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        View.OnSystemUiVisibilityChangeListener myUiVisChangeListener = new View.OnSystemUiVisibilityChangeListener()
       	{
       		@Override
       		public void onSystemUiVisibilityChange(int visibility)
       		{
       			Log.d("SystemVisibility", "visibility - " + visibility);
       			// Compares the whole flag set by equality, so only the exact value
       			// SYSTEM_UI_FLAG_VISIBLE shows the controller; every other combination is ignored.
       			if(visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
       			{
       				//bars hidden, nothing to do
       			}
       			else if(visibility == (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN))
       			{
       				//bars hidden, nothing to do
       			}
       			else if(visibility == View.SYSTEM_UI_FLAG_VISIBLE)
       			{
					controller.show();
       			}
       		}
       	};
       	
       	getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(myUiVisChangeListener);
       	
        SurfaceView videoHolder = (SurfaceView) findViewById(R.id.surfaceView1);
        SurfaceHolder vidHolder = videoHolder.getHolder();
        vidHolder.addCallback(this);
        
        player = MediaPlayer.create(this, Uri.parse(trailerUrl) );
        // create returns null when the trailer can't be had or played: the screen closes
        if (player == null) {
            finish();
            return;
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        
        //immersive mode
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        
        // Raises the progress bar above its siblings, including the SurfaceView, then forces a
        // layout and redraw; the same three steps repeat in the surface callbacks.
        findViewById(R.id.progressBar).animate();
        findViewById(R.id.progressBar).bringToFront();
        findViewById(R.id.root_layout).requestLayout();
        findViewById(R.id.root_layout).invalidate();
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        
        // Before preparation there is no position to save, so the spinner is shown instead.
        if(isPrepared)
        {
            trailerPosition = player.getCurrentPosition();
            if(player.isPlaying())
            	player.pause();
        }
        else
        {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
        // isPrepared stays as it is: a paused player stays prepared, and onPrepared doesn't run
        // again, so onResume starts it from the saved position.
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Before preparation this does nothing, and onPrepared starts playback instead.
        if(isPrepared)
        {
            player.seekTo(trailerPosition);
            player.start();
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	playerStopped = false;
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	playerStopped = true;
    }

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		playerStopped = true;
		// player is null when onCreate finished early because create failed, and onDestroy still
		// runs in that case.
		if (player != null)
			player.release();
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) 
	{
        // Each finger-down toggles the controller; returning true consumes every touch event,
        // including moves and lifts.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
        	if(controller.isShowing())
        		controller.hide();
        	else
        		controller.show();
        }
        return true;
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
        player.setDisplay(holder);
        findViewById(R.id.progressBar).bringToFront();
        findViewById(R.id.root_layout).requestLayout();
        findViewById(R.id.root_layout).invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if(isPrepared && player.isPlaying())
		    player.stop();
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// Stopping before finish leaves the player for onDestroy to release.
		player.stop();
		finish();
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		// The controller gets its player only here, so before this point it has nothing to
		// control; the seek uses trailerPosition, which is 0 on a fresh start.
		isPrepared = true;
		controller.setMediaPlayer(this);
		controller.setAnchorView(findViewById(R.id.root_layout));
		controller.setEnabled(true);
        player.seekTo(trailerPosition);
        player.start();
        findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
        findViewById(R.id.progressBar).bringToFront();
        findViewById(R.id.root_layout).requestLayout();
        findViewById(R.id.root_layout).invalidate();
	}

	@Override
	public boolean canPause() 
	{
		return true;
	}

	@Override
	public boolean canSeekBackward() 
	{
		return true;
	}

	@Override
	public boolean canSeekForward() 
	{
		return true;
	}

	@Override
	public int getBufferPercentage() 
	{
		// Always 0, so the controller shows no buffered range.
		return 0;
	}

	@Override
	public int getCurrentPosition() 
	{
		// Reads the flag once into a local; any exception from the player is swallowed and 0 is
		// reported.
		boolean stopped = playerStopped; 
		if(!stopped)
		{
			try
			{
				return player.getCurrentPosition();
			}
			catch(Exception e)
			{
				
			}
		}
		return 0;
	}

	@Override
	public int getDuration() 
	{
		// While stopped, reports 0 without asking the player.
		return playerStopped ? 0 : player.getDuration();
	}

	@Override
	public boolean isPlaying() 
	{
		return playerStopped ? false : player.isPlaying();
	}

	@Override
	public void pause() 
	{
		boolean stopped = playerStopped;
		if(!stopped)
		{
			try
			{
				player.pause();
			}
			catch(Exception e)
			{
				
			}
		}
	}

	@Override
	public void seekTo(int pos)
	{
		boolean stopped = playerStopped;
		if(!stopped)
		{
			try
			{
				player.seekTo(pos);
			}
			catch(Exception e)
			{
				
			}
		}
	}

	@Override
	public void start() 
	{
		boolean stopped = playerStopped;
		if(!stopped)
		{
			player.start();
		}
	}

	@Override
	public int getAudioSessionId() 
	{
		return 0;
	}
	
    /**
     * Re-hides the navigation bar after the controls go away, ignores show calls once the activity
     * is finishing, and handles the back key itself.
     */
    public class TrailerMediaController extends MediaController
    {
        public TrailerMediaController(Context context) 
        {
            super(context);
        }
    	
        @Override
        public void hide()
        {
            // Each hide starts its own Timer that, after 750 ms, sets only
            // SYSTEM_UI_FLAG_HIDE_NAVIGATION, skipping the change if the activity is finishing by
            // then.
            super.hide();
            
            //re-hide the navigation bar shortly after the controls disappear
            new Timer().schedule(new TimerTask() 
    		 {
    		     @Override
    		     public void run()
    		     {
    		         // The Timer runs on its own thread, so the visibility change is posted to the
    		         // UI thread, where view calls must run.
    		         TrailerActivity.this.runOnUiThread(new Runnable()
    		         {
    		             public void run()
    		             {
    		             	if(TrailerActivity.this == null || TrailerActivity.this.isFinishing()) return;
    		             	TrailerActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    		             }
    		         });
    		     }
    		 }, 750);
        }
        
        @Override
        public void show()
        {
        	try
        	{
	        	// Calls are dropped while the activity is finishing, and any exception from
	        	// showing is swallowed instead of propagating.
	        	if(!TrailerActivity.this.isFinishing())
	                super.show();
        	}
        	catch(Exception e)
        	{
        		
        	}
        }

        @Override
        public void show(int millsec)
        {
        	try
        	{
	        	if(!TrailerActivity.this.isFinishing())
	                super.show(millsec);
        	}
        	catch(Exception e)
        	{
        		
        	}
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) 
        {
            boolean result = false;

            // Back stops the player if it is prepared, finishes the activity and reports the event
            // as handled; every other key gets the default MediaController handling.
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) 
            {
            	if(isPrepared)
            		player.stop();
            	TrailerActivity.this.finish();
            	result = true;
            } else {
                result = super.dispatchKeyEvent(event);
            }

            return result;
        }
    }
}
