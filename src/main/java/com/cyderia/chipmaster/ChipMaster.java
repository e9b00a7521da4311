/*
 * Hosts the Cocos2d-x game activity. It loads the native "game" library and builds a layout that
 * scales a fixed 640x960 game area, plus an ad banner strip, to the display. It forwards lifecycle
 * and activity-result events to the Facebook and in-app billing proxies. onCreate must run before
 * those proxies are used, because it constructs them and stores the static context that
 * getAppVersion reads. In init the GL surface and its text-input field share a frame in a top row,
 * with the banner row below it, and one scale factor sizes both.
 */
package com.cyderia.chipmaster;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class ChipMaster extends Cocos2dxActivity{
	/**
	 * Design size of the game area in pixels; with ADMOB_HEIGHT it forms the 640x1138 reference
	 * that init scales to the display.
	 */
	final static int GAME_WIDTH = 640;
	final static int GAME_HEIGHT = 960;
	final static int ADMOB_HEIGHT = 178;
	
	/**
	 * Compile-time switches that onCreate, the lifecycle methods and init check before touching
	 * the matching feature.
	 */
	final static boolean USE_ADMOB = true;
	final static boolean USE_GOOGLE_PLAY_IN_APP_BILLING = true;
	final static boolean USE_FACEBOOK = true;

	static{
		// Loads libgame.so when the class is first initialized, before any activity code runs.
		System.loadLibrary("game");
	}
	private FrameLayout rootView=null;
	/**
	 * Static context assigned in onCreate and never cleared.
	 */
	private static Context _instance=null;
	/**
	 * Returns the manifest versionName, or an empty string when onCreate has not run yet or the
	 * lookup fails; the error is only logged.
	 */
	public static String getAppVersion(){
		String version ="";
		try{
			if(_instance == null)
				throw(new Exception("Failed to get version."));
			PackageInfo pinfo = _instance.getPackageManager().getPackageInfo(_instance.getPackageName(),0 );
			version =pinfo.versionName;
		}catch(Exception e){
			Log.e("ChipMaster",e.toString());
		}
		return version;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		Log.v("ChipMaster", "!!!!!!!!!!!THIS IS VERBOSE LOG!!!!!!!!!!!!");
		if(USE_FACEBOOK)
		{
			new FacebookProxy(this);                                               // Construct
			FacebookProxy.getInstance().onCreate(savedInstanceState);
		}
		if (USE_GOOGLE_PLAY_IN_APP_BILLING)
		{
			// The IAPProxy constructor stores itself as the singleton, so getInstance() on the
			// next line returns this new object, whose onCreate starts billing setup.
			new IAPProxy(this);                                                        // Construct
			IAPProxy.getInstance().onCreate(savedInstanceState);
		}
	}
	
	private FrameLayout GetRootView()
	  {
	    if (this.rootView == null) {
	      // Caches the platform content container the first time it is asked for.
	      this.rootView = getWindow().getDecorView().findViewById(android.R.id.content);
	    }
	    return this.rootView;
	  }
	
	
	

	/**
	 * Builds the edit text and GL surface inside one frame, then stacks that frame and the ad row
	 * vertically, both sized by one scale factor.
	 */
	@Override
	public void init() {
		  ViewGroup.LayoutParams framelayout_params =
		      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
		                                 ViewGroup.LayoutParams.FILL_PARENT);
		  FrameLayout framelayout = new FrameLayout(this);
		  framelayout.setLayoutParams(framelayout_params);

		  ViewGroup.LayoutParams edittext_layout_params =
		      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
		                                 ViewGroup.LayoutParams.WRAP_CONTENT);
		  // The edit text is added first, so the GL surface added after it is drawn on top of it
		  // in the frame.
		  Cocos2dxEditText edittext = new Cocos2dxEditText(this);
		  edittext.setLayoutParams(edittext_layout_params);
		  framelayout.addView(edittext);

		  mGLSurfaceView  = this.onCreateView();
		  framelayout.addView(mGLSurfaceView);
		  // On emulators, requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil.
		  if (isAndroidEmulator()) mGLSurfaceView.setEGLConfigChooser(8 , 8, 8, 8, 16, 0);
		  
		  mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
		  mGLSurfaceView.setCocos2dxEditText(edittext);

		  // Reference size: game area plus the ad banner below it
		  Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	      int w = d.getWidth(); 
	      int h = d.getHeight();
	      // The game and the banner together, so one scale factor fits both.
	      Point needSize = new Point(GAME_WIDTH, GAME_HEIGHT + ADMOB_HEIGHT); 
	      
	      float ratiow = (float)w / needSize.x;
	      float ratioh = (float)h / needSize.y;
	      // Taking the smaller ratio keeps the whole 640x1138 reference on screen. For example, a
	      // 480x1200 display gives ratiow 0.75 and ratioh about 1.05, so ratio is 0.75. The game
	      // area then becomes 480x720 and the banner 480x133, because the int cast truncates
	      // 133.5.
	      float ratio = ratiow < ratioh ? ratiow : ratioh;
	      
	      int resizeW = (int) (GAME_WIDTH * ratio);
	      int resizeH = (int) (GAME_HEIGHT * ratio);
	      int resizeAH= (int) (ADMOB_HEIGHT * ratio);
	      
	      // ll_top centres the game frame; ll_bottom holds the banner, and ll_full stacks both
	      // rows.
	      LinearLayout ll_top = new LinearLayout(this);
	      LinearLayout ll_bottom = new LinearLayout(this);
	      ll_top.setGravity(Gravity.CENTER);
	      ll_top.addView(framelayout,resizeW,resizeH);
	      
	      AdView adView = createNewAdvertView(ratio);
	      if(USE_ADMOB)
	          ll_bottom.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		      // A null adView, from any failure in createNewAdvertView, leaves the bottom row
		      // empty.
		      if(adView != null) ll_bottom.addView(adView,resizeW,resizeAH);
	      
	      LinearLayout ll_full= new LinearLayout(this);
	      ll_full.setLayoutParams(framelayout_params);
	      ll_full.setOrientation(LinearLayout.VERTICAL); 
	      ll_full.addView(ll_top);
	      ll_full.addView(ll_bottom);
	      setContentView(ll_full);
	}
	
	/**
	 * Creates a standard banner, starts its first ad load and gives it the bottombg.png asset as
	 * background; any exception is logged and null is returned, so init continues without an ad.
	 */
	private AdView createNewAdvertView(float ratio){
		  AdView av = null;
		  try {
		   av = new AdView(this,AdSize.BANNER,"YOUR_ADMOB_PUBLISHER_ID");
		   AdRequest ar = new AdRequest();

		   av.loadAd(ar);
		   
		   Bitmap admobBmp = getBitmapFromAsset(this, "bottombg.png");
		   // setBackground exists only from API 16, so older devices take the deprecated
		   // setBackgroundDrawable path.
		   if (Build.VERSION.SDK_INT >= 16)
			   setBackgroundV16Plus(av, admobBmp);
		   else
			   setBackgroundV16Minus(av, admobBmp);
		   av.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		  } catch ( Exception e) { 
			  Log.wtf("ChipMaster", e.toString()); 
			  av = null;
		  }
		  return av;
	}
	@TargetApi(16)
	private void setBackgroundV16Plus(View targetView, Bitmap src){
		// The Resources-based constructor sets the drawable's density from the display metrics.
		BitmapDrawable d = new BitmapDrawable(this.getResources(), src);
		targetView.setBackground(d);
	}
	private void setBackgroundV16Minus(View targetView, Bitmap src){
		BitmapDrawable bd = new BitmapDrawable(src);
		targetView.setBackgroundDrawable(bd);
	}
	
	/**
	 * Returns null when the asset cannot be opened or cannot be decoded by BitmapFactory; an
	 * IOException is swallowed.
	 */
	public static Bitmap getBitmapFromAsset(Context cont, String strname) {
		AssetManager am = cont.getAssets() ;
		Bitmap retBmp = null;
		InputStream is;
		try {
			is = am.open(strname);
			retBmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
		}
		
		return retBmp;
	}
	
	/**
	 * For each signing certificate of the package, logs the Base64 form of its SHA-1 digest ("SHA"
	 * names SHA-1); any failure is only logged.
	 */
	protected void printAppKeyHashString(String pkgName) {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					pkgName,
					PackageManager.GET_SIGNATURES);

			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("printAppKeyHashString", "Package:"+pkgName+"KeyHash:"+ Base64.encodeToString(md.digest(),
						Base64.DEFAULT));
			}
		} catch (Exception e) {
			Log.e("printAppKeyHashString", e.toString());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Then call FacebookProxy's onStart()
		if(USE_FACEBOOK)
			FacebookProxy.getInstance().onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Then call FacebookProxy's onStop()
		if(USE_FACEBOOK)
			FacebookProxy.getInstance().onStop();
	}

    /**
     * Facebook always sees the result first. The superclass receives it only when billing is
     * enabled and IAPProxy does not claim it, so results the billing helper handles stop there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(USE_FACEBOOK)
        	FacebookProxy.getInstance().onActivityResultDelegate(requestCode, resultCode, data);
    	

		if (USE_GOOGLE_PLAY_IN_APP_BILLING)
		{
			//must mask for IAPProxy
			if (!IAPProxy.getInstance().onActivityResult(requestCode, resultCode, data))
	    		super.onActivityResult(requestCode, resultCode, data);
			
		}
    }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  // Save session and publish data
  if(USE_FACEBOOK)
    FacebookProxy.getInstance().onSaveInstanceState(outState);
  }
  
  @Override
  protected void onDestroy() {
	  // Disposes the billing helper through IAPProxy after the superclass teardown.
	  super.onDestroy();
	  if (USE_GOOGLE_PLAY_IN_APP_BILLING)
	  {
		  IAPProxy.getInstance().onDestroy();
	  }
  }
}
