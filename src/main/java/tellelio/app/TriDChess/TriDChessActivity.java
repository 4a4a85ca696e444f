/*
 * Hosts the chess game in an Android activity: a GL surface view, an ad banner and a help web view
 * share one RelativeLayout. onCreate builds an AppContext holding shared references; the
 * ChessSurfaceView constructor fills in its scene, touch and sound objects. Code off the UI thread
 * changes the views only through MessageHandler message ids. Process-wide settings go into
 * BitmapStorage statics. onStop tears everything down through cleanUp and finishes, so a return to
 * the app runs onCreate afresh.
 */
package tellelio.app.TriDChess;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import tellelio.common.AppHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.UUID;

public class TriDChessActivity extends Activity 
{
	  private GameListDialog gameManager;
	  private RelativeLayout contentLayout;
	  private LinearLayout adContainer, webContainer;
	  private AdView adView;
	  private ChessSurfaceView chessView = null;
	  private String  helpUrl;
	  private WebView webView;
	  private AppContext appContext;
	  /**
	   * A one-element array, so SceneState and ChessRenderer share the same flag that onCreate
	   * sets before the view is built.
	   */
	  private boolean[] debugFlag = { false };
	  /**
	   * True while the help web view is attached; onBackPressed then removes it instead of passing
	   * back to the game.
	   */
	  private boolean webVisible = false;
		  
	  /**
	   * Shared references handed to GameListDialog, TouchController and ChessRenderer; filled in
	   * onCreate and the ChessSurfaceView constructor, and nulled in cleanUp.
	   */
	  public class AppContext
	  {
		public Context                  context;
		public TriDChessActivity        activity;
		public ChessSurfaceView         surfaceView;
		public SceneState               sceneState;
		public TouchController          touchController;
		public TouchController.TouchState touchGestures;
		public SoundManager             soundPlayer;
		public MessageHandler           messageHandler;
		public AppHelper                appHelper;
		public BillingHelper            billingHelper;
	 }
	  
	 @Override 
	 public void onCreate(Bundle savedInstanceState) 
	 { 
	    super.onCreate(savedInstanceState);
	    try 
	    {
		    // Looks up the package by a fixed name; if it is not found, debugFlag stays false.
		    ApplicationInfo appInfo = this.getPackageManager().getPackageInfo( "tellelio.app.TriDChess", 0 ).applicationInfo;
		    debugFlag[0] = (appInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
		    e.printStackTrace();
	    }
	    
	    if (debugFlag[0]) 
	        Log.d("TriDChess","TriDChessActivity:onCreate()");
	    
	    // On a freshly created instance every field cleanUp checks is still null, so here it only
	    // resets fields and asks for garbage collection.
	    cleanUp();
	    
	    appContext = new AppContext();
	    appContext.context = this;
	    appContext.activity = this;
	    
	    gameManager = new GameListDialog( appContext );
	    // Window features must be requested before setContentView adds content.
	    requestWindowFeature( Window.FEATURE_NO_TITLE );
	    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
	    
	    appContext.messageHandler = new MessageHandler();
	    
	    // Statics outlive the activity within the process, so these flags are reset on each
	    // creation.
	    BitmapStorage.ready = false;
	    BitmapStorage.gzipEnabled = false;
	    
	    try 
	    {
		  BitmapStorage.versionName = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 ).versionName;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
		  e.printStackTrace();
	    }
	    Calendar c=Calendar.getInstance();
	    c.clear();
	    c.set(2016, Calendar.APRIL, 1, 0, 0, 1);
	    long milliseconds = c.getTimeInMillis();
	    System.out.println("Milli Seconds = "+milliseconds);
	    SharedPreferences settings = getSharedPreferences( "TriDChessGamePreferences", Context.MODE_PRIVATE);
	    // -1 means no id has been stored yet.
	    BitmapStorage.installId = settings.getLong( "mInstallInstanceId", -1 );
	    if (BitmapStorage.installId == -1) 
	    {
	        // first run: derive a positive 18-digit install id from a random UUID
	        UUID uuid = UUID.randomUUID();
	        // The unsigned shift clears the sign bit, giving 0..2^63−1, and the remainder keeps it
	        // below 10^18. For example, 9223372036854775807 becomes 223372036854775807.
	        long random = uuid.getMostSignificantBits() >>> 1;
	        BitmapStorage.installId = (random % 1000000000000000000L);
		    // commit writes synchronously, so the id is stored before startup continues.
		    settings.edit().putLong( "mInstallInstanceId", BitmapStorage.installId ).commit();
	    }
	    if (debugFlag[0]) Log.d("TriDChess","Install ID = >" + BitmapStorage.installId + "<");
	    BitmapStorage.savePath = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
	    if (debugFlag[0]) Log.d("TriDChess","Physical Device ID = >" + BitmapStorage.savePath + "<");
	        
	    // The ChessSurfaceView constructor fills sceneState, touchController, touchGestures and
	    // soundPlayer in appContext, so appContext must exist first.
	    appContext.surfaceView = chessView = new ChessSurfaceView( gameManager );
	    chessView.requestFocus();
	    chessView.setFocusableInTouchMode( true );
	  
	    // In a debuggable build with an install id below 1000, the view starts in reverse
	    // portrait, since the first toggle flips from portrait.
	    if (debugFlag[0] && BitmapStorage.installId<1000L)
	    	chessView.toggleOrientation();
	    
	    setContentView( R.layout.main );
	    contentLayout = (RelativeLayout) findViewById( R.id.mainLayout );
	    // The GL view is added first, so containers added later are drawn over it.
	    contentLayout.addView( chessView );
	    
	    // The banner is built and loaded here, but adContainer reaches the screen only on message
	    // 1.
	    adView = new AdView( this );
	    adView.setAdSize( AdSize.a );
	    adView.setAdUnitId( "ca-app-pub-0000000000000000/0000000000" );
	    
	    adContainer = new LinearLayout( this );
	    adContainer.setOrientation( LinearLayout.VERTICAL );
	    adContainer.setGravity( Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL );
	    ViewGroup.LayoutParams adParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
	    adContainer.setLayoutParams( adParams );
	    adContainer.addView( adView );
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd( adRequest );
	    
	    // The web view is built now but attached only by message 3, which loads helpUrl.
	    webView = new WebView( this );
	    webContainer = new LinearLayout( this );
	    webView.getSettings().setBuiltInZoomControls( true );
	    webContainer.setOrientation( LinearLayout.VERTICAL );
	    webContainer.setGravity( Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL );
	    ViewGroup.LayoutParams webParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
	    webContainer.setLayoutParams( webParams );
	    webContainer.addView( webView );
	    AssetExtractor extractor = new AssetExtractor( appContext.context );
	    helpUrl = extractor.getIndexUrl();
	 }
	 
	 /**
	  * Returning false means no options menu is shown; the menu key only marks a menu press on
	  * the touch controller.
	  */
	 @Override
	 public boolean onPrepareOptionsMenu( Menu menu ) 
	 {
		 if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onPrepareOptionsMenu()");
		 if (appContext.touchController != null)
		   appContext.touchController.markMenuPressed();
		 return(false);
	 }    

	 /**
	  * Returns no Dialog to the framework; GameListDialog shows its own dialog for the id.
	  */
	 @Override
	 protected Dialog onCreateDialog( int id ) 
	 {
		 if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onCreateDialog()");
		 gameManager.showDialog( id );
		 return(null);
	 }
	 
	 /**
	  * Order matters. If startup finished, the game is paused and this loops until the renderer
	  * reports no running thread; only then is the renderer released. Views are then destroyed and
	  * AppContext fields nulled. Objects still holding that AppContext see nulls, and
	  * handleMessage stops on the null appContext.
	  */
	 private void cleanUp() 
	 {
		 if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:cleanUp()");
		 if (chessView!=null) 
		 {
			if (BitmapStorage.startupFinished) 
			{		 							
	        	chessView.pauseGame();
        		while (chessView.isRendererRunning() == true) { }
        	}
			chessView.releaseRenderer();
        	chessView = null;
		 }     
	    contentLayout=null;
	    adContainer=null;
	    if (adView != null)
	      adView.destroy();
	    adView = null;
	    if (gameManager != null)
	      gameManager.release();
	    gameManager = null;
	    webContainer=null;
	    if (webView != null)
	      webView.destroy();
	    webView = null;
	    if (appContext != null)
	    {
	      appContext.context = null;
	      appContext.activity = null;
	      appContext.surfaceView = null;
	      appContext.sceneState = null;
	      appContext.touchController = null;
	      appContext.touchGestures = null;
	      appContext.soundPlayer = null;
	      appContext.messageHandler = null;
	      appContext.appHelper = null;
	      appContext.billingHelper = null;
	    }
	    appContext = null;
	    if (debugFlag[0]) Log.d("TriDChess", "**** CLEANUP DONE");
	    System.gc();
	 }
	 
	 /**
	  * Stopping always ends the activity: everything is released, then finish.
	  */
	 @Override 
	 protected void onStop() 
	 { 
	    super.onStop();
	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onStop() - Enter");
	    cleanUp();
	    finish();
	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onStop() - Exit");
	 }
	   
	 @Override 
	 public void onDestroy() 
	 {
	    super.onDestroy();
	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onDestroy()");
	 }
	 
	 @Override 
	 protected void onPause() 
	 {
	    super.onPause();
	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onPause() - Enter");
	    if (chessView != null) 
	     	chessView.pauseGame();
	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onPause() - Exit");
	 }
	 
	 /**
	  * Same as onResume. askForReview is true when (count + 2) % 3 == 0, i.e. counts 1, 4, 7…; for
	  * example, 4 gives 6 % 3 = 0, unless dontAskForReview is set. A normal start runs both
	  * methods, so resumeGame runs twice.
	  */
	 @Override 
	 protected void onStart() 
	 {
		 super.onStart();
		    
	     if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onResume()");
	        
	     SharedPreferences settings = getSharedPreferences( "TriDChessGamePreferences", Context.MODE_PRIVATE);
	        
	     boolean dontAsk = settings.getBoolean( "dontAskForReview", false);
	     int x = settings.getInt( "gameFinishedCount", 0);
	     BitmapStorage.askForReview = (((x+2)%3)==0 && !dontAsk);
	     BitmapStorage.showLnLlap = settings.getBoolean( "showLnLlap", true);
	      
	     if (chessView!=null)
		  chessView.resumeGame();
	 }

	 @Override 
	 protected void onResume() 
	 {
		 super.onResume();
		    
	     if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onResume()");
	        
	     SharedPreferences settings = getSharedPreferences( "TriDChessGamePreferences", Context.MODE_PRIVATE);
	        
	     boolean dontAsk = settings.getBoolean( "dontAskForReview", false);
	     int x = settings.getInt( "gameFinishedCount", 0);
	     BitmapStorage.askForReview = (((x+2)%3)==0 && !dontAsk);
	     BitmapStorage.showLnLlap = settings.getBoolean( "showLnLlap", true);
	      
	     if (chessView!=null)
		  chessView.resumeGame();
	 }
	 
	 /**
	  * The billing helper sees every result first; only results it does not claim reach the
	  * default handling.
	  */
	 @Override
	 protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
	 {
	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onActivityResult()");
	    
	    // Pass on the activity result to the helper for handling
	    if (appContext.billingHelper.handleActivityResult( requestCode, resultCode, data ) == false) 
	    {
	        if (debugFlag[0]) Log.d("Billing_TriD_Chess","TriDChessActivity:onActivityResult() - ** In App Helper did NOT handle Activity results.");
	        // not handled by the billing helper, so pass it on
	        super.onActivityResult( requestCode, resultCode, data );
	    } 
	    else 
	    {
	        if (debugFlag[0]) Log.d("Billing_TriD_Chess","TriDChessActivity:onActivityResult() - In App Helper handled Activity results.");
	    }
	 }

	 @Override 
	 public void onRestoreInstanceState( Bundle savedInstanceState ) 
	 { 
	    super.onRestoreInstanceState( savedInstanceState );
	    
	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onRestoreInstanceState()");
	 }

	 @Override 
	 public void onSaveInstanceState( Bundle savedInstanceState ) 
	 {
	    super.onSaveInstanceState( savedInstanceState );

	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onSaveInstanceState()");
	 }

	 @Override 
	 public void onConfigurationChanged( Configuration newConfig ) 
	 { 
	    super.onConfigurationChanged( newConfig );
	    
	    if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onConfigurationChanged()");
	 }

	 /**
	  * Sends the whole task to the background rather than finishing here.
	  */
	 public void closeApp() 
	 {
		 if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:close()");
		 moveTaskToBack( true );
	 }

	 /**
	  * Never calls super, so the system back action does not close the activity; the game decides
	  * through markBackPressed.
	  */
	 @Override 
	 public void onBackPressed() 
	 {
		 if (debugFlag[0]) Log.d("TriDChess","TriDChessActivity:onBackPressed()");
		 if (webVisible) 
		 {
			contentLayout.removeView( webContainer );
			webVisible = false;
		 } 
		 else 
		 { 
		    if (appContext.touchController != null)
		      appContext.touchController.markBackPressed();
		 }
	 } 
	 
	 /**
	  * The no-argument Handler binds to the Looper of the thread creating it, here onCreate's UI
	  * thread, so handleMessage can touch views.
	  */
	 public class MessageHandler extends Handler 
	 {
        /**
         * Packs the id and string into a Bundle; handleMessage reads them back under the same
         * keys.
         */
        public void postMessage( int messageId, String parm ) 
        {
        	Bundle data = new Bundle();
        	data.clear();
        	data.putInt( "messageId", messageId );
        	data.putString( "stringParm", parm );
        	
        	Message msg = appContext.messageHandler.obtainMessage();
        	msg.setData( data );
        	sendMessage( msg );
        }
    
        @Override
        public void handleMessage( Message msg ) 
        {
           // A message handled after cleanUp is dropped.
           if (appContext == null) return;
           Bundle data = msg.getData();
           int messageId = data.getInt( "messageId" );
           String str = data.getString( "stringParm" );

           switch (messageId) 
           {
	          // Shows the banner unless the "no_in_app_ads" item is owned or gzipEnabled is set;
	          // the indexOfChild check keeps the container from being added twice.
	          case 1:
	             if (appContext.billingHelper.isOwned("no_in_app_ads") == false && BitmapStorage.gzipEnabled == false)
	               if(contentLayout.indexOfChild(adContainer)<0) 
	                 contentLayout.addView( adContainer );
	             break;
               
	          case 2:
	             contentLayout.removeView( adContainer );
	             break;
               
	          // Marks the help as visible so back removes it, loads the help URL and overlays the
	          // web container.
	          case 3:
	             webVisible = true;
	             webView.loadUrl( helpUrl );
	             contentLayout.addView( webContainer );
	             break;
               
	          // Opens the string parameter as a URI with ACTION_VIEW.
	          case 4:
	             Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( data.getString( "stringParm" ) ));
	             startActivity ( intent );
	             break;
               
	          // The string parameter must parse as an int, or parseInt throws.
	          case 5:
	        	 appContext.billingHelper.launchPurchase( Integer.parseInt( str ) );
	             break;
               
	          // Shows the string parameter as a long toast.
	          case 6:
	    	     Toast toast = Toast.makeText( getApplicationContext(), str, Toast.LENGTH_LONG );
	    	     toast.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CLIP_VERTICAL, 0, 0 );
	    	     toast.show();
	    	     break;
               
	          // Opens a chooser for a plain-text email whose subject carries the app version from
	          // BitmapStorage.
	          case 7:
	    	     Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
	    	     emailIntent.setType( "text/plain" );
	    	     emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { "apps@studio.example" });
	    	     emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, "Tri D Chess Version " + BitmapStorage.versionName );
	    	     startActivity( Intent.createChooser( emailIntent, "Send email to Example Studio..." ));
	    	     break;
           }
        }
	 }
	 
	 /**
	  * Inner class, so it reaches the activity's appContext and debugFlag. Its constructor must
	  * run after appContext exists.
	  */
	 public class ChessSurfaceView extends GLSurfaceView 
	 {
		private ChessRenderer renderer;
	 	private boolean reversePortrait;
    
	 	public ChessSurfaceView( GameListDialog gameManager ) 
	 	{
	 		super( appContext.context );
	 		reversePortrait = false;
	 		
	 		if (debugFlag[0]) Log.d("TriDChess", "TriDChessActivity:ChessSurfaceView()");
           
	 		appContext.sceneState = new SceneState( debugFlag );
	 		appContext.touchController = new TouchController( appContext );
	 		appContext.touchGestures = new TouchController.TouchState();
    	 	appContext.soundPlayer = new SoundManager( appContext.context );
           
    	 	renderer = new ChessRenderer( gameManager, debugFlag, appContext );
	 		// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil.
	 		setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
	 		setRenderer( renderer );
    	 	// setRenderMode must follow setRenderer, which creates the render thread; frames are
    	 	// drawn only on request.
    	 	setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
    	 	renderer.markRendererSet();
        }

	 	public void resumeGame() 
	 	{
	 		if (appContext.soundPlayer != null)
	 			appContext.soundPlayer.resume();
	 		if (renderer != null) 
	 			renderer.onResume();
	 	}

	 	public void pauseGame() 
	 	{
	 		if (appContext.soundPlayer != null)
      		    appContext.soundPlayer.pause();
	 		if (renderer != null) 
	 			renderer.onPause();
	 	}
        
	 	/**
	 	 * Reports false once the renderer is released, so cleanUp's wait loop ends.
	 	 */
	 	public boolean isRendererRunning() 
	 	{
	 		boolean ret = false;
       	 	if (renderer != null) 
       	 	{
       	 		ret = renderer.isThreadRunning();
       	 	}
       		return ret;
       	}
	 	
	 	/**
	 	 * After this, pauseGame and resumeGame skip the renderer through their null checks.
	 	 */
	 	public void releaseRenderer() 
	 	{	 	    
		    if (renderer != null)
		      renderer.cleanUp();
		    renderer = null;
	 	}
	 	
	 	public void requestClose() 
	 	{
	 		closeApp();
	 	}
	 	   
	 	/**
	 	 * Flips between portrait and reverse portrait. Below SDK 9, which lacks reverse portrait,
	 	 * nothing changes, including the flag.
	 	 */
	 	public void toggleOrientation() 
	 	{	 		
    	 	if (Build.VERSION.SDK_INT >= 9) 
    	 	{
	 		  if (reversePortrait) 
	 		  {
	 	 		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	 		  } 
	 		  else 
	 		  {
	 			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
	 		  }
	 		  reversePortrait = !reversePortrait;
    	 	}
	 	}
    
	 	/**
	 	 * Every touch goes to the touch controller; returning true keeps the rest of the gesture
	 	 * coming to this view.
	 	 */
	 	@Override
	 	public boolean onTouchEvent( MotionEvent event ) 
	 	{
           appContext.touchController.dispatchEvent( event );
           return(true);
	 	}
    
	 	public void setOrientation( int orientation ) 
	 	{
	 		setRequestedOrientation( orientation );
	 	}
    
	 	/**
	 	 * Keeps GLSurfaceView's own surface handling and adds only debug logging.
	 	 */
	 	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) 
	 	{
	 		super.surfaceChanged( holder, format, width, height );
	 		
	 		if (debugFlag[0]) Log.d("TriDChess", "TriDChessActivity:ChessSurfaceView:surfaceChanged()");
	 	}

	 	public void surfaceCreated( SurfaceHolder holder ) 
	 	{
	 		super.surfaceCreated( holder );
	 		
	 		if (debugFlag[0]) Log.d("TriDChess", "TriDChessActivity:ChessSurfaceView:surfaceCreated()");
	 	}

	 	/**
	 	 * Keeps GLSurfaceView's own teardown of the surface and only logs.
	 	 */
	 	public void surfaceDestroyed( SurfaceHolder holder ) 
	 	{
	 		super.surfaceDestroyed( holder );
	 		
	 		if (debugFlag[0]) Log.d("TriDChess", "TriDChessActivity:ChessSurfaceView:surfaceDestroyed()");
	 	}
	 }
	 
}
