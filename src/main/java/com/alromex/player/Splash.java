/*
 * Launch screen that sets up the ad and analytics SDKs, shows a spinning image and asks for
 * permission to read external storage. A CountDownTimer checks that permission every 500 ms for up
 * to five minutes, and the first tick that finds it granted runs InitTask. InitTask fills
 * MusicLibrary off the main thread, then opens the player screen, closes this one and shows an ad.
 * onStop cancels an unfinished load and onStart prepares a fresh one, so the player opens only
 * after a load that completes while the splash is in the foreground.
 */
package com.alromex.player;

import a.a.a.a.c;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class Splash extends Activity  {
	
	private Animation spinAnimation;
	private ImageView spinnerView;
	/**
	 * Tied to this activity; onResume and onPause forward to it, and openPlayer shows its ad and
	 * loads the next one.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	
	private InitTask initTask = new InitTask();
	private CountDownTimer timer;
	/**
	 * Set on the first tick that sees the permission, which keeps the same InitTask from being
	 * executed twice, something an AsyncTask does not allow.
	 */
	boolean permissionGranted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    	
	super.onCreate(savedInstanceState);
	
		c.a(this, new com.a.a.a_2());
		
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		
		
		// When the interstitial unit reports a successful init, its ad is loaded with the
		// app-start trigger.
		AdUnitEventListener adUnitListen = new AdUnitEventListener() {
			

			@Override
			public void
			onAdUnitEvent(
					MobileCore.AD_UNITS type,
					AdUnitEventListener.EVENT_TYPE event,
					MobileCore.AD_UNIT_TRIGGER... triggers)
			{
			if (type == MobileCore.AD_UNITS.INTERSTITIAL && event == AdUnitEventListener.EVENT_TYPE.AD_UNIT_INIT_SUCCEEDED)
			{
			MobileCore.loadAdUnit(MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNIT_TRIGGER.APP_START);
			}
			else if (type == MobileCore.AD_UNITS.INTERSTITIAL && event == AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY)
			{
			for (MobileCore.AD_UNIT_TRIGGER trigger : triggers)
			{
			if (trigger.equals(MobileCore.AD_UNIT_TRIGGER.APP_START)) {}
			}
			
			}
			}
		};
			
		MobileCore.setAdUnitEventListener(adUnitListen);
				final String devId = "YOUR_MOBILECORE_DEV_HASH";
		
		MobileCore.init(this, devId, MobileCore.LOG_TYPE.DEBUG,
				MobileCore.AD_UNITS.INTERSTITIAL);

	      FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

	    	// Window features must be requested before setContentView.
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);

	      setContentView(R.layout.splash);
		     
				       
			if (ContextCompat.checkSelfPermission(this,
			                Manifest.permission.READ_EXTERNAL_STORAGE)
			        != PackageManager.PERMISSION_GRANTED) {

			        
			        // When a rationale is due a message says why before the same request. Request
			        // code 1 is the one onRequestPermissionsResult checks.
			        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Toast.makeText(this, "The player needs storage access to find your music.", Toast.LENGTH_LONG).show();
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							1);
			        } else {


					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							1);

			        }
			    } 
	 
		// polls until the storage permission is granted, then loads the library once
		timer = new CountDownTimer(300000, 500) {

		     // If the permission is still missing when the 300000 ms limit runs out, onFinish does
		     // nothing and the library is never loaded.
		     public void onTick(long millisUntilFinished) {
				if(permissionGranted == false)
				{
					if (ContextCompat.checkSelfPermission(Splash.this,
							Manifest.permission.READ_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
						permissionGranted = true;
						initTask.execute();
					}
				}
		     }

		     public void onFinish() {
					
		     }
		  }.start();
		
	spinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
    spinnerView = (ImageView) findViewById(R.id.imageView2);
    spinnerView.startAnimation(spinAnimation);
  
}



	
	@Override
	public void onStart(){
		super.onStart();
		
		
		overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
		// A load that onStop cancelled runs again on return, with a new task since a task runs once.
		if (initTask.isCancelled()) {
			initTask = new InitTask();
			// While the permission is still missing, the fresh task waits for a timer tick to
			// execute it.
			if (permissionGranted) initTask.execute();
		}
	}

	@Override
	protected void onStop(){
	   super.onStop();
	   // A cancelled task skips onPostExecute, so leaving the splash before loading ends opens
	   // the player only once onStart has run the load again.
	   initTask.cancel(true);
	  
	}
	
    @Override
    protected void onDestroy()
    {
      super.onDestroy();
      // Stops the checks so no tick runs against a destroyed activity.
      timer.cancel();
    }
	
	
	 /**
	  * The result is not acted on here; a grant is picked up by the timer's next tick.
	  */
	 public void onRequestPermissionsResult(int requestCode,
	         String permissions[], int[] grantResults) {
	     switch (requestCode) {
	         case 1: {
	             if (grantResults.length > 0
	                     && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	             }
	             break;
	         }
	         default:
	             break;
	     }
	}
	 
	 
	
	@Override
	public void onResume(){
	    super.onResume();
	    startAppAd.onResume();
	    
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    startAppAd.onPause();
	    
	    
	}

	
	
	/**
	 * A task object runs only once, so onStart replaces one that was cancelled.
	 */
	private class InitTask extends AsyncTask<Void, Void, Void> {
		
	
		/**
		 * Runs on the background thread through doInBackground. With storage not mounted it loads
		 * nothing, but the player still opens.
		 */
		protected Void loadMedia(Void... params) {
			if (MusicLibrary.isExternalStorageMounted()) {
				// Sets playlistDir, which loadPlaylist reads to find the saved playlist.
				MusicLibrary.ensurePlaylistDir();
			
				MusicLibrary.loadPlaylist(getContentResolver());
			
			
				// Lists the top of external storage for the folder browser.
				MusicLibrary.loadFolder(MusicLibrary.externalStorageDir);
			
			}
			return null;
		}

		/**
		 * Runs on the main thread, only after a load that was not cancelled. The player is opened
		 * through the action com.player.PLAYER, and the splash finishes so it leaves the back
		 * stack.
		 */
		protected void openPlayer(Void result) {
			
			super.onPostExecute(result);
	    	Intent nextScreen;
	    	nextScreen = new Intent("com.player.PLAYER");
	    	
			startActivity(nextScreen);
			finish();
			startAppAd.showAd();
			startAppAd.loadAd();

		}
		
		@Override
	    protected Void doInBackground(Void... params) {
			return loadMedia(params);
	    }
	    @Override
	    protected void onPostExecute(Void result){
	    	openPlayer(result);
	    	
	    }

	}
	
	


}
