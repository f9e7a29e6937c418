/*
 * Hosts the cocos2d-x game activity and links it to ad, analytics, notification and in-app
 * purchase services through static methods and native calls. onCreate stores the activity in the
 * static act and lays a hidden ad popup over the game view. It also creates one IP_master instance
 * whose callbacks pass rewards and push messages to native methods. The static helpers rely on act
 * and ipMaster having been set by that onCreate, and several post their work to the UI thread with
 * runOnUiThread before touching the SDK or views. Resume and pause go to ipMaster, and activity
 * results go to InAppManager.
 */
package com.calvirix.root;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.common.AdPopup;
import com.common.CommonTools;
import com.common.GlobalVariables;
import com.common.InAppManager;
import com.common.MySharedPreference;
import com.common.NotificationService;
import com.diwublog.AnalyticX.AnalyticXBridge;
import com.flurry.android.FlurryAgent;
import com.icepanel.IP_master;
import com.quaritec.terror.zombies.R;
import com.jaldevel.sdk.Jaldevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class root extends Cocos2dxActivity implements View.OnClickListener{

	public final static String TAG = "Commando Vs Zombies";

	/**
	 * Assigned only in onCreate's setup branch; static helpers that use act need that to have
	 * happened first, or they fail with a NullPointerException.
	 */
	public static Activity act; 

	static {
        // Runs once when the class is initialized, so the native methods declared near the end are
        // bound before any of them can be called.
        System.loadLibrary("cocos2dcpp");
    }

	/**
	 * Built by alignComponents and kept invisible until makeAdContainerVisible attaches a
	 * rectangle ad to it.
	 */
	private static AdPopup adPop;
	private static RelativeLayout adContainer;
	private static boolean isAdmobReceived = false;
	private static boolean isAdBannerShown = false;
	
	public static String ad_type = "";

	public static boolean adLoadStatus = false;
	/**
	 * Reassigned from ipMaster on each fetchJaldevelBigSurvey call.
	 */
	static Jaldevel jaldevel;
    
	
    static IP_master ipMaster;
    
	protected void onCreate(Bundle savedInstanceState){
		
		System.out.println("------- ON CREATE ON ROOT ---------");
		super.onCreate(savedInstanceState);
		
		// context must be set before alignComponents below, which builds the ad views with it.
		context = getApplicationContext();

        FlurryAgent.setLogEnabled(true);
        FlurryAgent.init(this, GlobalVariables.FLURRY_KEY_ANDROID);

    		// When a relaunch only brings an existing task forward, this new instance finishes at
    		// once and skips all setup, leaving the static fields as they were.
    		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
    		    finish();
    		} else {
                
                AnalyticXBridge.sessionContext = getApplicationContext();
				
				act = this;
				CommonTools.initCommonTools( act );

				adContainer = new RelativeLayout( context );
				alignComponents();
		        
		        // Grants the native reward when the promoted package is installed; onResume
		        // repeats the same check, so the reward call is made again on every resume while
		        // that package stays installed.
		        if( checkOtherAppInstall( GlobalVariables.OUR_AD_PACKAGE_NAME ) ){
		        	nativeRewardUserForDownloadingOurOtherApplication();
		        }
				
				MySharedPreference.initSharedPref( act );
				MySharedPreference.setIsApplicationPro( true );
					// Runs only on the first launch, when the reward counter is absent.
					// startNotificationService sets the reward counter too.
					if (!MySharedPreference.contains(MySharedPreference.rewardCounter)) {
						startNotificationService(1);
						MySharedPreference.setRewardCounter(1);
					}
				InAppManager.initInApp( act );
			 
				GlobalVariables.setIcePanelIDs();
		        
		        // Anonymous subclass. Most callbacks only log. Rectangle ads are shown in the
		        // popup, and reward amounts and push-message strings are passed unchanged to the
		        // matching native methods.
		        ipMaster = new IP_master(act) {
    			
					@Override
					public void onAdLoaded(String adType) {
						System.out.println("INSIDE APP :: ICEPANEL :: onAdLoaded :: " + adType);
					}
					
					@Override
					public void onInterstitialAdShown(String adType) {
						System.out.println("INSIDE APP :: ICEPANEL :: onInterStitialAdShown :: " + adType);
					}
					
					@Override
					public void onRectangleAdShown(String adType, RelativeLayout addView) {
						System.out.println("INSIDE APP :: ICEPANEL ::: onRectangleAdShown :: " + adType);
						makeAdContainerVisible(addView);
					}
					
					@Override
					public void onAdClicked(String adType) {
						System.out.println("INSIDE APP :: ICEPANEL :: onAdClicked :: " + adType);
						
					}
					
					@Override
					public void onAdDissmissed(String adType) {
						System.out.println("INSIDE APP :: ICEPANEL :: onAdDismissed :: " + adType);
					}
					
					@Override
					public void onAdFailedToLoad(String adType) {
						System.out.println("INSIDE APP :: ICEPANEL :: onAdFailed :: " + adType);
						
					}
					
					@Override
					public void onRewardedVideoCompletion(String adType, int rewardAmount) {
						System.out.println("INSIDE APP :: ICEPANEL :: onRewardedVideoCompletion :: " + adType + " Amount ::" + rewardAmount);
						nativeRewardUserForVideoAd(rewardAmount);
					}

					@Override
					public void onRewardedSurveyCompletion(String adType,int rewardAmount,String currency,String transactionId) {
						System.out.println("INSIDE APP :: ICEPANEL :: onRewardedSurveyCompletion :: " + adType + " Amount ::" + rewardAmount + "   :: " + currency );
						nativeRewardUserForSurvey(rewardAmount);
					}

					@Override
					public void onReceivingNotification(String notifType,String functionName, String userDefaultKey,
										String userDefaultValue, String param1, String param2,
										String param3) {
						//GCM Listener
						nativeOurcallFromGCM(notifType, functionName, userDefaultKey, userDefaultValue, param1, param2, param3);
						System.out.println("GOODIE :: root.java :: param 3 = "+param3);
					}
				};
				ipMaster.setMsgLevel(1);
				ipMaster.setJaldevelEnabled(true);
				ipMaster.setAdcolony(true);
				ipMaster.setAdmobEnabled(true);
				ipMaster.setChartboost(true);

				ipMaster.setNotificationSmallIcon(R.mipmap.app_icon);
				
				System.out.println("DEBUGG :: GETTING :: LAYOUT TO ATTACH");
		    }
    }

    /**
     * Calls straight into ipMaster on the caller's thread, unlike loadIcePanelAds and
     * showIcePanelAds, which post to the UI thread.
     */
    public static void registerOnIcePanel(){
    	ipMaster.getRegistered();
    }
    
	/*--Library Functions---*/
	
	private static void loadIcePanelAds(){
		// Posted to the UI thread, so the load starts after this method has already returned.
		act.runOnUiThread(new Runnable() {
			public void run() {
				ipMaster.loadAds();      
			}
		});
	}
	
	private static void showVideoAdOnDemand(){

		System.out.println("######### DEBUG :: Video on demand called");

		act.runOnUiThread(new Runnable() {
			public void run() {
				// Only the Chartboost rewarded video is requested; its completion comes back
				// through onRewardedVideoCompletion, which hands the amount to
				// nativeRewardUserForVideoAd.
				ipMaster.showChartboostRewardedVideo();
			}
		});
	}
	
	private static void startFlurrySession(){
		FlurryAgent.onStartSession( act );
	}
	
	private static void endFlurrySession(){
		FlurryAgent.onEndSession( act );
	}
	
	/**
	 * Wraps the single pair in a new map; for example, logFlurryEvent("level", "id", "3") logs
	 * event level with {id=3}.
	 */
	private static void logFlurryEvent(String eventName, String keyOfEvent, String value){	//only supports one key-value pair
		
	    Map<String, String> keyValueHashMapOfFlurry = new HashMap<String, String>();
	    keyValueHashMapOfFlurry.put(keyOfEvent, value);
	    // log an event for eventName
	    FlurryAgent.logEvent(eventName, keyValueHashMapOfFlurry);
	}
	
	private static Object getJaldevelBigSurveyStatus(String loc){
		
		String [] status = ipMaster.getJaldevelLoadedStatus(loc);
		String joined;
		try{
		// Needs at least five entries. For {a,b,c,d,e} the result is a#b#c#d#e. A null array or
		// one shorter than five throws here, and the catch returns the fixed fallback string
		// instead.
		joined = status[0] + "#" + status[1] + "#" + status[2] + "#" + status[3] + "#" + status[4];
		System.out.println("---------- DEBUGG :: temp[0]:"+status[0] + "   temp[1]:"+status[1] + "    temp[2]:"+status[2] + "    temp[3]:"+status[3]);
		}
		catch (Exception e)
		{
			System.out.println("----------- DEBUGG :: Exception on getJaldevelBigSurveyStatus");
			joined = "false#0#none#false#";
		}
		return joined;
	}
	
	private static void fetchJaldevelBigSurvey( String loc ){
		// Takes the instance from ipMaster on every call and keeps it in the static field.
		jaldevel = ipMaster.getJaldevel();
		// The survey parameters are set on the Jaldevel instance before fetchSurvey so the request
		// carries them.
		jaldevel.setParam("cadre", "B,C,D,E,F");
		jaldevel.setParam("backfill", "0");
		jaldevel.fetchSurvey(loc);
	}
	
	private static void showJaldevelBigSurvey( String loc ){
		
		String [] status = ipMaster.getJaldevelLoadedStatus(loc);
		// Shows only when the first status entry equals "true" ignoring case. A null or empty
		// array, or any other value, starts a fetch instead, so a later call is needed to show the
		// survey.
		if(status != null && status.length > 0 && status[0].equalsIgnoreCase("true") ){
			ipMaster.showJaldevel( loc );
		}
		
		else{
			fetchJaldevelBigSurvey( loc );
		}
	} 

	private static void videoAdFailed(){
		System.out.println("######### DEBUG :: Video Ad failed to load");
		// Only logs and notifies the native side; nothing is retried here.
		nativeVideoAdFailed();
	}
	
	public static void showIcePanelAds(){
		act.runOnUiThread(new Runnable() { 
			public void run() {
				ipMaster.showAds() ;      
			}
			
		});
	}

	/**
	 * Needs adPop from alignComponents. Adds the view to the popup's inner layout, makes it
	 * visible and centers it. Each call adds another child and none are removed here.
	 */
	public static void makeAdContainerVisible(RelativeLayout bannerAddView) {
		adPop.adContatinerLayout.addView(bannerAddView);
		adPop.setVisibility(View.VISIBLE);
		adPop.putAdBoxInCenter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resume and pause are forwarded to ipMaster after the superclass call.
		ipMaster.onResume();
		
		if( checkOtherAppInstall( GlobalVariables.OUR_AD_PACKAGE_NAME ) ){
        	nativeRewardUserForDownloadingOurOtherApplication();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	Context context;
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		ipMaster.onPause();
		
	}

	public Cocos2dxGLSurfaceView onCreateView() {
        // Beyond the 5-6-5 color bits with no alpha, the config asks for a 16-bit depth buffer and
        // an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // pixelformat_rgb_565:
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }
	
	/**
	 * Passes all eleven strings to ipMaster in the same order, on the caller's thread.
	 */
	public static void sendNotification( String functionName, String userDefaultKey, String userDefaultValue, String title, String msg, String tickerText, String imgName, String iconName, String action1, String action2, String fromNotiString ){
		System.out.println("########## DEBUG :: Going to send notification ");
		ipMaster.sendNotification(functionName, userDefaultKey, userDefaultValue, title, msg, tickerText, imgName, iconName, action1, action2, fromNotiString);
		System.out.println("########## DEBUG :: After calling notification ");
		
	}
	
	/**
	 * Sizes the container from the CommonTools screen fields. The popup is added invisible, and
	 * the container is laid over the game view with addContentView.
	 */
	private void alignComponents(){
		int width = CommonTools.SCREEN_WIDTH;
		int height = CommonTools.SCREEN_HEIGHT;
		adPop = new AdPopup(context);
		RelativeLayout.LayoutParams contentViewParam = new RelativeLayout.LayoutParams( width, height );
		adContainer.addView(adPop);
		adPop.setVisibility(View.INVISIBLE);
		addContentView( adContainer, contentViewParam );		
	}

	public static void setNotification(final int messageNumber) {

		act.runOnUiThread(new Runnable() {
			public void run() {
				startNotificationService(messageNumber);
			}
		});
	}

	/**
	 * Saves messageNumber as the reward counter, then sets a repeating RTC_WAKEUP alarm that first
	 * fires one NOTIFICATIN_INTERVAL from now and then every interval. Because the PendingIntent
	 * uses request code 0 and the same intent each time, a later call replaces the earlier alarm
	 * rather than adding one.
	 */
	private static void startNotificationService(int messageNumber) {

		MySharedPreference.setRewardCounter(messageNumber);

		Intent myIntent = new Intent(act, NotificationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(act, 0, myIntent, 0);

        AlarmManager alarmManager = (AlarmManager)act.getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + GlobalVariables.NOTIFICATIN_INTERVAL, GlobalVariables.NOTIFICATIN_INTERVAL ,pendingIntent);
	}

	public static int getElapsedTime(){

		// Whole seconds since boot, sleep included; for example, 3,723,456 ms gives 3723.
		return ( int )( SystemClock.elapsedRealtime()/1000 );
	}
	
	//-------------------------------------------------------------------------------------------------
	
	// -------------------------------------- IN APP ------------//
	
	public static void startInAppPurchaseWithSku( int value ){
		InAppManager.startInAppPurchaseWithSku( value );
	}
	
	public static void sendConsumptionRequestBeforePurchase(){
		InAppManager.sendConsumptionRequestBeforePurchase();
	}
		
	/**
	 * InAppManager sees the result first. If mHelper is null the method returns without calling
	 * super; otherwise super runs only when the helper does not claim the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		//Pass on the activity result to the helper for handling
		InAppManager.onActivityResult(requestCode, resultCode, data);
		
    	if ( InAppManager.mHelper == null) return;
		        
        // Pass on the activity result to the helper for handling
        if (!InAppManager.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("HuamnsVsZombies", "onActivityResult handled by IABUtil.");
        }
    }
	
	public static void uploadApplicationHeartBeatCount(){
		IP_master.clockHeartBeat();
	}
	
	
	//--------------------------------------------------------------------------------END 
    
	static void postOrderIdsOnUrl( final String orderId ){
	    	// An empty id shows an alert. An id whose upper-case form is already in the stored
	    	// list shows the already-delivered alert. Otherwise the id, the stored list and a
	    	// random token are sent to the order page in a browser.
	    	act.runOnUiThread(new Runnable() {
	    		public void run() {
	    	    	if(orderId.equals("")){
			    		root.alert("Please enter your order id.");
	    	    	}else{
			    		String orderIds = MySharedPreference.getOrderIdsAsString();
			    		ArrayList<String> alOfOrder = MySharedPreference.getOrderIds();
			    		if(alOfOrder.contains(orderId.toUpperCase())){
	    			    root.alert("We have checked the system and it appears that this purchase has already " +
	    			    		"been delivered successfully. If you still feel that its a mistake please write to us at support@orders.example");
			    		}
			    		else{
			    			// The token is two letters A to Z, a number and one more letter.
			    			// Math.random() is below 1, so 899 times it plus 100 truncates to 100
			    			// through 998, giving tokens such as KQ457M.
			    			final int range = 26;
			    			char firstLetter = (char)( (  Math.random() * range ) + 'A' );
			    			char secondLetter = (char)( (  Math.random() * range ) + 'A' );
			    			int num = (int)(100 + (Math.random() * (999-100)));
			    			char lastLetter = (char)( (  Math.random() * range ) + 'A' );
			    			String token = ""+firstLetter+secondLetter+num+lastLetter;
			    			String query = "myorderid="+orderId+"&orderlist="+orderIds+"&token="+token;
			    			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVariables.ORDER_PAGE_LINK + query)));
			    		}
	    	    	}
	    		}
	        });
	    }
	
	/**
	 * Builds the dialog on act, so it has to run on the UI thread; postOrderIdsOnUrl calls it from
	 * inside its posted Runnable.
	 */
	static void alert( String message ) {
	   
		
		AlertDialog.Builder bld = new AlertDialog.Builder( act );
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    Log.d(TAG, "Showing alert dialog: " + message);
	    bld.create().show();
	}
	
	public void showAds(final Context context){
		
	}


	private static native void nativeRewardUserForVideoAd(int rewardAmount);
	private static native void nativeSetAdmobShownVarFalse(int i);
	private static native void nativeRewardUserForSurvey(int rewardAmount);
	private static native void nativeVideoAdFailed();
	private static native void nativeRewardUserForDownloadingOurOtherApplication();
	public static native void nativeOurcallFromGCM(String notifType,String functionName, String userDefaultKey, String userDefaultValue, String param1, String param2, String param3);

	/**
	 * Sends the user to the home screen with a MAIN/HOME intent; the activity is not finished and
	 * stays in its task.
	 */
	public static void closeApp(){
		System.out.println("BACKK BUTTON PRESSED IN JAVA");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
        act.startActivity( intent );
	}
	
	
	public boolean checkOtherAppInstall( String packageName ){
	    PackageManager packageManager = getPackageManager();
	    PackageInfo info = null;
	    try {
	        // getPackageInfo throws NameNotFoundException for a package that is not installed; it
	        // is caught, so info stays null and the result is false.
	        info = packageManager.getPackageInfo(packageName, 0);
	    } catch (PackageManager.NameNotFoundException e) { }

	    return info != null;
	}

	/**
	 * Tries the store link first and opens the browser link only if no activity can handle it.
	 * Runs on the caller's thread.
	 */
	public static void openPlayStoreOurGameDownloadLink(){
	
		try 
		{
			act.startActivity(new Intent(Intent.ACTION_VIEW, 
		    Uri.parse(GlobalVariables.OUR_GAME_AD_LINK)));
		} 
		catch (ActivityNotFoundException anfe)
		{
			act.startActivity(new Intent(Intent.ACTION_VIEW, 
				      Uri.parse(GlobalVariables.OUR_GAME_AD_BROWSER_LINK)));
		}
	}
	
	/**
	 * Returns the same key that onCreate passes to FlurryAgent.init.
	 */
	public static Object getFlurryId(){
		return GlobalVariables.FLURRY_KEY_ANDROID;
	}
	
	/**
	 * Unlike the two store-link methods, this posts to the UI thread and has no fallback when no
	 * activity handles the link.
	 */
	public static void openFacebookLink(){
		act.runOnUiThread(new Runnable() {
    		public void run() {
    			act.startActivity(new Intent(Intent.ACTION_VIEW, 
    				      Uri.parse(GlobalVariables.FACEBOOK_LINK)));
    		}
    	});
		
		
	}
	
	public static void openGooglePlayLink(){
			
			try 
			{
				act.startActivity(new Intent(Intent.ACTION_VIEW, 
			    Uri.parse(GlobalVariables.GOOGLE_PLAY_LINK)));
			} 
			catch (ActivityNotFoundException anfe)
			{
				act.startActivity(new Intent(Intent.ACTION_VIEW, 
					      Uri.parse(GlobalVariables.GOOGLE_PLAY_BROWSER_LINK)));
			}
		}
	
	
	/**
	 * processHTML has an empty body, so any HTML passed to it is dropped.
	 */
	class MyJavaScriptInterface
    {
        public void processHTML(String html)
        {
            // process the html as needed by the app
        }
    }
    
}
