/*
 * Shows a detail screen for the air device: battery level, temperature in Celsius and Fahrenheit,
 * and a chart of recorded points, all pushed in by the shared DataAnalyzer while the screen is in
 * the foreground. On resume it broadcasts a command that either starts recording or requests the
 * stored points, and its buttons can redraw or refresh the chart. For sharing it renders
 * off-screen layouts into a PNG in external storage and hands text and image to OnekeyShare, with
 * per-platform tweaks. A horizontal swipe on the root layout acts like the back button.
 */
package com.zenvaria.airair;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zenvaria.airair.customviews.ChartView;
import com.zenvaria.airair.util.AirAirDeviceInfo;
import com.zenvaria.airair.util.DataAnalyzer;
import com.zenvaria.airair.util.NumberDisplayManager;
import com.zenvaria.airair.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Extends BaseActivity, so each pause also arms BaseActivity's two-second delayed disconnect
 * broadcast through super.onPause.
 */
public class DetailActivity extends BaseActivity {

	private static final String TAG = DetailActivity.class.getSimpleName();
	
	NumberDisplayManager mNumberDisplayManager;
	FrameLayout mShareLayout;
	ImageView mShareNumImageView;
	LinearLayout mRootLayout;
	
	ChartView mChartView;
	TextView mBetteryTv;
	TextView mTempCTv;
	TextView mTempFTv;
	TextView mFindMoreTv;
	TextView mVersionTv;

	
	/**
	 * Callbacks from DataAnalyzer: normal data fills the battery label and both temperature
	 * labels, with the unit string resources appended; chart data passes the point list to
	 * ChartView.
	 */
	DataAnalyzer.AirAirDataListener mAADataListener = new DataAnalyzer.AirAirDataListener() {

		@Override
		public void normalDataOnReady(DataAnalyzer da) {
			mBetteryTv.setText(da.mBatteryLevel);
			mTempCTv.setText(da.mTempC + getResources().getString(R.string.temp_c));
			mTempFTv.setText(da.mTempF + getResources().getString(R.string.temp_f));
		}

		@Override
		public void chartDataOnReady(DataAnalyzer da) {
			mChartView.updateChart(da.mChartList);
		}
	};
	
	/**
	 * Called with true from onResume and with false from onPause, so the same listener instance is
	 * only registered while the screen is visible and never updates a paused activity's views.
	 */
	private void enableUpdate(boolean enable){
		if (enable) {
			DataAnalyzer.sharedDataAnalyzer().addAirAirDataListener(mAADataListener);
		} else {
			DataAnalyzer.sharedDataAnalyzer().removeAirAirDataListener(mAADataListener);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		enableUpdate(true);
		
		// The first time a connected device is seen, start recording; afterwards just request the points
		if(Util.getConfig(this, "SET_RECORD_DATA") == null){
			if(AirAirDeviceInfo.isConnected){
				Log.v(TAG, "broadcastCMD " + ACTION_AA_CMD_SET_RECORD_POINTS);
				broadcastCMD(ACTION_AA_CMD_SET_RECORD_POINTS);
				// Clears the chart because a new recording has just been started.
				mChartView.updateChart(null);
				Util.saveConfig(this, "SET_RECORD_DATA", "1");
			}
		}else {
			broadcastCMD(ACTION_AA_CMD_REQUEST_POINTS);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		enableUpdate(false);
	}
	
    /**
     * Both layouts are inflated with no parent and never attached to the window; they exist only
     * to be drawn into bitmaps, so this must run before getShareImage, which onCreate ensures.
     */
    private void loadShareResources() {
        View numView = View.inflate(this, R.layout.number_layout, null);
        mNumberDisplayManager = new NumberDisplayManager(numView, this);
        mShareLayout = (FrameLayout) View.inflate(this, R.layout.share_layout, null);
        mShareNumImageView = (ImageView) mShareLayout.findViewById(R.id.shareNumImage);
    }

    public Bitmap getShareImage() {
        // If mQuality cannot be parsed as a float, the exception is swallowed and the number view
        // keeps whatever quality it last showed.
        try {
            mNumberDisplayManager.setQuality(Float.parseFloat(DataAnalyzer.sharedDataAnalyzer().mQuality));
        } catch (Exception e) {

        }
        
        Bitmap mp = mNumberDisplayManager.captureNumberView();
        // The captured number view is scaled to a fixed 186 by 82 pixels without filtering, placed
        // in the share layout, and then the whole share layout is captured.
        mShareNumImageView.setImageBitmap(Bitmap.createScaledBitmap(mp, 186, 82, false));
        return Util.captureView(mShareLayout);
    }

    /**
     * Writes the share image to airair.png at the external storage root, replacing any previous
     * file, and returns its absolute path; it returns null if no bitmap was produced or if writing
     * fails.
     */
    public String getShareImagePath() {
    	String path = null;
        Bitmap cpBitmap = getShareImage();
        if(cpBitmap != null){
	        try {
	            String tmpPath = Environment.getExternalStorageDirectory().toString();
	            File file = new File(tmpPath,"airair.png");
	            if (file.exists()) {
	                file.delete();
	            }
	            FileOutputStream out = new FileOutputStream(file);
	            try {
	                cpBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	                out.flush();
	            } finally {
	                // Closing in finally releases the stream even when compress or flush throws.
	                out.close();
	            }
	            path = file.getAbsolutePath();
	            Log.v(TAG, "share image path : " + path);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    	}else {
    		Log.v(TAG, "share image path is null , cpBitmap is null ");
    	}
        return path;
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The share SDK is initialized before any share dialog can be opened from this screen.
        ShareSDK.initSDK(this);

		setContentView(R.layout.detail_layout);
		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mChartView = (ChartView)findViewById(R.id.chartView);
		
		ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector();
		mRootLayout = (LinearLayout)findViewById(R.id.detail_root_layout);
		mRootLayout.setOnTouchListener(activitySwipeDetector);
		
		mBetteryTv = (TextView)findViewById(R.id.betteryTv);
		mTempCTv = (TextView)findViewById(R.id.temp_c);
		mTempFTv = (TextView)findViewById(R.id.temp_f);
		mFindMoreTv = (TextView)findViewById(R.id.findMoreTv);
		mVersionTv = (TextView)findViewById(R.id.versionTv);
		mFindMoreTv.setText(Html.fromHtml(getString(R.string.find_more)));
		// If the package info lookup fails, the version label keeps its layout text.
		try {
			mVersionTv.setText(getResources().getString(R.string.version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
		}

		loadShareResources();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Swipes also call onBackPressed, so they get the same transition.
		overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
	}
	
	public void findMoreAction(View v){
		   Util.openUrl("http://www.vendor-home.example", this);
	}
	
	/**
	 * When connected, the text carries a tip derived from the current quality and the image path
	 * comes from getShareImagePath, which may be null; when not connected, only the fallback text
	 * is set and no image.
	 */
	public void shareAction(View v){
		OnekeyShare oks = new OnekeyShare() ;
		oks.setTitle(getString(R.string.app_name));
		
		if(AirAirDeviceInfo.isConnected){
			String shareText = getString(R.string.FIND_MORE_0);
			try {
				shareText = getString(R.string.FIND_MORE_1,Util.getAirAirTips(this, Float.parseFloat(DataAnalyzer.sharedDataAnalyzer().mQuality)));
			} catch (Exception e) {
			}
			oks.setText(shareText);
			oks.setImagePath(getShareImagePath());
		}else {
			oks.setText(getString(R.string.FIND_MORE_0));
		}

		oks.setSilent(false);
		oks.setCallback(new PlatformActionListener() {
		    
		    @Override
		    public void onError(Platform platform, int action, Throwable t) {
		    	Log.v(TAG, "onError : " + platform.getName() + " " + t.getMessage());
		    }
		    
		    @Override
		    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		    	Log.v(TAG, "onComplete : " + platform.getName());
		    }
		    
		    @Override
		    public void onCancel(Platform platform, int action) {
		    	Log.v(TAG, "onCancel : " + platform.getName());
		    }
		});
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeProvider());
		oks.show(this);
	}
	
	/**
	 * Adjusts parameters per platform: when connected, both WeChat targets get their text cleared
	 * while Weibo gets the text plus the account string; when not connected, Weibo gets the
	 * fallback text plus the account and both WeChat targets get the launcher icon as image data.
	 * Other platforms keep what shareAction set.
	 */
	public class ShareContentCustomizeProvider implements  ShareContentCustomizeCallback{

		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			Log.v(TAG, "onShare " + platform.getName());
			
			if(AirAirDeviceInfo.isConnected){
				String shareText = getString(R.string.FIND_MORE_0);
				try {
					shareText = getString(R.string.FIND_MORE_1,Util.getAirAirTips(DetailActivity.this, Float.parseFloat(DataAnalyzer.sharedDataAnalyzer().mQuality)));
				} catch (Exception e) {
				}
				
				if (Wechat.NAME.equals(platform.getName()) || 
					WechatMoments.NAME.equals(platform.getName()) ) {
					 paramsToShare.setText(null);
				}else if (SinaWeibo.NAME.equals(platform.getName())) {
					paramsToShare.setText(shareText + " " + getString(R.string.WEIBO_ACCOUNT));
				}
				
			}else {
				if (SinaWeibo.NAME.equals(platform.getName())) {
					paramsToShare.setText(getString(R.string.FIND_MORE_0) + " " + getString(R.string.WEIBO_ACCOUNT));
				}else if (Wechat.NAME.equals(platform.getName()) || 
						WechatMoments.NAME.equals(platform.getName()) ) {
					paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(),
		                    R.drawable.ic_launcher));
				}
			}
			
		}
		
	}
	
	/**
	 * Works only while the device counts as connected; confirming restarts recording and empties
	 * the chart, and cancelling does nothing.
	 */
	public void redrawAction(View v){
		if (Util.isAirAirContected(this)) {
			new AlertDialog.Builder(this).setTitle(null)
			.setMessage(getResources().getText(R.string.AIRAIR_REDRAW))
			.setNegativeButton(R.string.CANCEL, null).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {	
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					broadcastCMD(ACTION_AA_CMD_SET_RECORD_POINTS);
					mChartView.updateChart(null);
				}
			}).show();
		}
	}

	/**
	 * The chart is emptied first; new points arrive later through chartDataOnReady, and only while
	 * the listener is registered.
	 */
	public void updateAction(View v){
		if (Util.isAirAirContected(this)) {
			mChartView.updateChart(null);
			broadcastCMD(ACTION_AA_CMD_REQUEST_POINTS);
		}
	}
	
	public class ActivitySwipeDetector implements View.OnTouchListener {

		static final String logTag = "ActivitySwipeDetector";
		/**
		 * Minimum travel in MotionEvent coordinates, which are pixels, before a gesture counts as
		 * a swipe.
		 */
		static final int MIN_DISTANCE = 100;
		private float downX, downY, upX, upY;

		public ActivitySwipeDetector() {
		}

		public void onRightToLeftSwipe() {
			Log.i(logTag, "RightToLeftSwipe!");
			onBackPressed();
		}

		public void onLeftToRightSwipe() {
			Log.i(logTag, "LeftToRightSwipe!");
			onBackPressed();
		}

		public void onTopToBottomSwipe() {
			Log.i(logTag, "onTopToBottomSwipe!");
		}

		public void onBottomToTopSwipe() {
			Log.i(logTag, "onBottomToTopSwipe!");
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// Returning true on down keeps this listener receiving the rest of the gesture,
			// including the up event.
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				return true;
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				upY = event.getY();

				// Delta is start minus end: going down at x=300 and up at x=150 gives 150, which
				// exceeds 100 and is positive, so it is a right-to-left swipe; going from 150 to
				// 300 gives -150, a left-to-right swipe. Either one goes back.
				float deltaX = downX - upX;
				float deltaY = downY - upY;

				if (Math.abs(deltaX) > MIN_DISTANCE) {
					if (deltaX < 0) {
						this.onLeftToRightSwipe();
						return true;
					}
					if (deltaX > 0) {
						this.onRightToLeftSwipe();
						return true;
					}
				} else {
					// Horizontal travel of 100 or less is logged and left unconsumed, so the view
					// can handle it as an ordinary touch.
					Log.i(logTag, "Swipe was only " + Math.abs(deltaX)
							+ " long, need at least " + MIN_DISTANCE);
					return false; // We don't consume the event
				}

				if (Math.abs(deltaY) > MIN_DISTANCE) {
					if (deltaY < 0) {
						this.onTopToBottomSwipe();
						return true;
					}
					if (deltaY > 0) {
						this.onBottomToTopSwipe();
						return true;
					}
				} else {
					Log.i(logTag, "Swipe was only " + Math.abs(deltaX)
							+ " long, need at least " + MIN_DISTANCE);
					return false; 
				}

				return true;
			}
			}

			return false;
		}

	}

}
