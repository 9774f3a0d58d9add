/*
 * Builds a menu with one row per movie found as numbered title drawables, downloads a movie over
 * HTTP to external storage on its first play, and hands the saved file to PlayerActivity. onCreate
 * creates the storage folder, adds the rows and footer, hides the splash after a delay and records
 * the first launch time through isLimited. A play tap goes through showMovie, which either plays
 * the file or starts a FetchThread. That thread runs fetchMovie for each id, then posts this
 * activity, as a Runnable, back to the main thread through mHandler. mDownloadInProgress and
 * mError carry state along that path: the first blocks a second download, the second carries a
 * failure message from the worker to run().
 */
package com.quarinix.movieplayer_WH0109;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MenuActivity extends Activity implements Runnable {
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	private static final String TAG = "MenuActivity";
	/**
	 * Blocking progress dialog shown while a download runs; run() dismisses it.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Created on the main thread, in hideSplashImage or startFetchThread, so posts from worker
	 * threads run UI code on that thread.
	 */
	private Handler mHandler = null;
	/**
	 * Set when a download starts and cleared only in run(), so at most one FetchThread writes the
	 * shared temporary file at a time.
	 */
	private boolean mDownloadInProgress = false;
	/**
	 * String resource id for the last download failure, or 0 for success; fetchMovie sets it on
	 * the worker thread, and run() shows it and resets it.
	 */
	private int mError = 0;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Create directories if doesn't exist
        createDirectories();
        
        // Create menu
        LinearLayout layout = (LinearLayout)findViewById(R.id.menu_layout);
        // The screen width lets createMenuRow place buttons relative to the centered title image.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // countMovies is evaluated again on each pass; rows are numbered from 1 to match title01,
        // title02 and so on.
        for(int i=1; i<=countMovies(); ++i){
        	layout.addView(createMenuRow(i, width));
        }
        
        // Create footer
        createFooter();
        
        // Hide splash image
        hideSplashImage();
        
        // Check time limit
        isLimited();
    }
	
	// Hide splash image after 2 seconds
	public void hideSplashImage(){
		// onCreate calls this on the UI thread, so the Handler is bound to the main looper;
		// startFetchThread reuses it.
		mHandler = new Handler();
		Thread thread = new Thread(
			new Runnable() {
				public void run() {
					// The sleep runs on a background thread so the splash stays up without
					// blocking the UI; an interrupt hides it at once.
					try { Thread.sleep(2000); }
					catch(InterruptedException e){ Log.e(TAG, e.toString()); }
					// Views may only be changed on the UI thread, so hiding is posted through
					// mHandler.
					mHandler.post(new Runnable() {
						public void run() {
							findViewById(R.id.splash).setVisibility(View.GONE);
						}
					});
				}
			}
		);
		thread.start();
	}
	
	// The number of movies is determined by maximum number of drawable resource start from 1
	public int countMovies(){
		Resources r = getResources();
		String name = getApplicationContext().getPackageName();
		// i is pre-incremented, so lookups begin at title01 and stop at the first missing number;
		// with title01 and title02 present, title03 returns 0, i ends at 3 and the count is 2.
		int i=0;
		while(0 != r.getIdentifier(String.format("title%02d", ++i), "drawable", name));		
		return i-1;
	}
	
	// --------------------- Menu ---------------------
    public RelativeLayout createMenuRow(final int id, int width){
    	// Numbering starts at 01, so ids below 1 are rejected.
    	if(id < 1) throw new RuntimeException();
    	String name = getApplicationContext().getPackageName();
    	RelativeLayout layout = new RelativeLayout(this);
		
		// Title image centered
		ImageView title = new ImageView(this);
		title.setImageResource(getResources().getIdentifier(String.format("title%02d", id), "drawable", name));
		Resources r = getResources();
		// The bitmap is decoded only for its width, which sets the button offsets below.
		int imgwidth = BitmapFactory.decodeResource(r, getResources().getIdentifier(String.format("title%02d", id), "drawable", name)).getWidth();
		int diff = 0;
		// If the screen is wider than the image, diff is half the spare width so buttons follow
		// the centered image; width 480 and imgwidth 400 give diff 40.
		if(width - imgwidth > 0) diff = (width - imgwidth) / 2; 
		layout.addView(title, new RelativeLayout.LayoutParams(FP, FP));
		
		// Play button
		if(0 != getResources().getIdentifier(String.format("title%02d_play", id), "drawable", name)){
			ImageView play = new ImageView(this);
			play.setImageResource(getResources().getIdentifier(String.format("title%02d_play", id), "drawable", name));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WC, WC);
			// Offsets are fractions of the image width; imgwidth 400 and diff 40 put play at left
			// 184, top 80.
			params.setMargins((int)(imgwidth*0.36)+diff, (int)(imgwidth*0.2), 0, 0);
			layout.addView(play, params);
			play.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showMovie(id);
				}
			});
		}
		
		// Story button
		if(0 != getResources().getIdentifier(String.format("title%02d_story", id), "drawable", name)){
			ImageView story = new ImageView(this);
			story.setImageResource(getResources().getIdentifier(String.format("title%02d_story", id), "drawable", name));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WC, WC);
			// Same top as play, further right: imgwidth 400 and diff 40 give left 312.
			params.setMargins((int)(imgwidth*0.68)+diff, (int)(imgwidth*0.2), 0, 0);
			layout.addView(story, params);
			story.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showStory(id);
				}
			});
		}
		
		return layout;
	}
	
    public void createFooter(){
    	String name = getApplicationContext().getPackageName();
    	// First drawable
    	int footer = getResources().getIdentifier("menu_footer", "drawable", name);
    	
    	// Following drawables for 2 buttons
    	int footer2_1 = getResources().getIdentifier("menu_footer2_1", "drawable", name);
    	int footer2_2 = getResources().getIdentifier("menu_footer2_2", "drawable", name);
    	
    	LinearLayout layout_footer = (LinearLayout)findViewById(R.id.footer);
    	Resources r = getResources();
    	// Two footer buttons appear only when both menu_footer2_1 and menu_footer2_2 exist;
    	// otherwise the single menu_footer image opens the first URL.
    	if(footer2_1 != 0 && footer2_2 != 0){
			Bitmap bmp1 = BitmapFactory.decodeResource(r, footer2_1);
			Bitmap bmp2 = BitmapFactory.decodeResource(r, footer2_2);
			ImageView image1 = new ImageView(this);
			image1.setImageBitmap(bmp1);
			image1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showWebSite(1);
				}
			});
			layout_footer.addView(image1, new LinearLayout.LayoutParams(WC, WC));
			ImageView image2 = new ImageView(this);
			image2.setImageBitmap(bmp2);
			image2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showWebSite(2);
				}
			});
			layout_footer.addView(image2, new LinearLayout.LayoutParams(WC, WC));
		} else {
			Bitmap bmp1 = BitmapFactory.decodeResource(r, footer);
			ImageView image1 = new ImageView(this);
			image1.setImageBitmap(bmp1);
			image1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showWebSite(1);
				}
			});
			layout_footer.addView(image1, new LinearLayout.LayoutParams(WC, WC));
		}
    }
    
    public void showWebSite(int no){
    	int url_id = 0;
    	if(no==1) url_id = R.string.support_url;
    	else if(no==2) url_id = R.string.support_url2;
    	Uri uri = Uri.parse(getResources().getString(url_id));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
    }
    
	// --------------------- Player ---------------------
    public void showMovie(int id){
    	// Storage is checked first because both downloading and playing use files on external
    	// storage.
    	if(!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())){
    		// SDCard is missing
    		Toast.makeText(this, getResources().getString(R.string.sdcard_missing), Toast.LENGTH_LONG).show();
    	} else if (1 < id && isLimited()){
    		// Movie 1 is never held back by the limit; other ids are refused while isLimited
    		// returns true.
    		Toast.makeText(this, getResources().getString(R.string.wait_24h), Toast.LENGTH_LONG).show();
    	} else if(!downloaded(id)){
    		// A missing file starts a download instead of playback; the user taps again after it
    		// completes.
    		startFetchThread(id);
    	} else if(!isValidMovie(id)){
    		// A file failing the header check is removed and fetched again.
    		new File(getMoviePath(id)).delete();
    		startFetchThread(id);
    	} else {
	        Intent intent = new Intent(this, PlayerActivity.class);
	        // PlayerActivity reads this "uri" extra and gives it to its VideoView.
	        intent.putExtra("uri", "file://"+getMoviePath(id));
	        startActivity(intent);
    	}
    }
    
    public void startFetchThread(int id){
    	// A tap during a download only shows a message; nothing is queued.
    	if(mDownloadInProgress){
    		Toast.makeText(this, getResources().getString(R.string.another_download), Toast.LENGTH_LONG).show();
    	} else {
    		mDownloadInProgress = true;
    		// Covers a tap before hideSplashImage has created the Handler.
    		if(null == mHandler) mHandler = new Handler();
    		mDialog = new ProgressDialog(this);
    		mDialog.setIndeterminate(true);
    		mDialog.setMessage(getResources().getString(R.string.downloading_movie));
    		// Not cancelable, so the dialog stays until run() dismisses it after FetchThread ends.
    		mDialog.setCancelable(false);
    		mDialog.show();
    		final int[] movies = { id };
    		// The activity is the listener, so its run() is posted once all ids are fetched.
    		Thread thread = new FetchThread(mHandler, this, movies);
    		thread.start();
    	}
    }
    
	public void showStory(int id){
		Intent intent = new Intent(this, StoryActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}
    
	public String getMovieUri(int id){
		if(id < 1) throw new RuntimeException();
		// For a package name ending in movieplayer_WH0109 and id 3, the path is
		// androidMovie/com.example.movieplayer_WH0109/movie03.m4v on the host from R.string.host.
		return String.format(
			"http://%s/androidMovie/%s/movie%02d.m4v",
			getResources().getString(R.string.host),
			"com.example." + getApplicationContext().getPackageName().substring(getApplicationContext().getPackageName().indexOf("movieplayer")),
			id
		);
	}
	
	public String getMovieDirectory(){
		// Movies live in a folder named after the package at the root of external storage.
		return Environment.getExternalStorageDirectory() + "/" + getApplicationContext().getPackageName();
	}
	
	public String getMoviePath(int id){
		if(id < 1) throw new RuntimeException();
		return String.format(
			"%s/movie%02d.m4v",
			getMovieDirectory(),
			id
		);
	}
	
	public String getTemporaryPath(){
		// A single fixed temporary file serves every download, relying on mDownloadInProgress to
		// allow only one at a time.
		return getMovieDirectory() + "/temp.m4v";
	}
	
	public boolean downloaded(int id){
		if(id < 1) throw new RuntimeException();
		// Only existence is checked here; showMovie checks the content separately with
		// isValidMovie.
		return new File(getMoviePath(id)).exists();
	}
	
    /**
     * Fetches each id in turn on its own thread, then posts the listener through the handler so
     * completion work runs on the handler's thread.
     */
    public class FetchThread extends Thread {
    	private Handler mHandler;
    	private Runnable mListener;
    	private int[] mIds;
    	
    	public FetchThread(Handler handler, Runnable listener, int[] ids){
    		mHandler = handler;
    		mListener = listener;
    		mIds = ids;
    	}
    	
    	public void run(){
    		for(int id : mIds) fetchMovie(id);
    		// Posted even after a failed fetch; the listener reads mError to tell the outcomes
    		// apart.
    		mHandler.post(mListener);
    	}
    }
	
	public void fetchMovie(int id){
		if(id < 1) throw new RuntimeException();
		HttpURLConnection con = null;
		InputStream in = null;
		OutputStream out = null;
		try{
			URL url = new URL(getMovieUri(id));
			con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			
			// Any other Content-Type, null included, returns before a file is written.
			if(!"video/x-m4v".equals(con.getContentType())){
				Log.d(TAG, "Content-Type: " + con.getContentType());
				mError = R.string.cannot_download_movie;
				return;
			}
			
			in = con.getInputStream();
			// Data goes to the temporary file and is renamed only after the stream ends, so an
			// interrupted transfer leaves nothing at the movie path and downloaded() stays false.
			String temporary = getTemporaryPath();
			out = new FileOutputStream(temporary);
			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[4096];
			while(true){
				int size = in.read(buffer);
				if(-1 == size) break;
				out.write(buffer, 0, size);
			}
			new File(temporary).renameTo(new File(getMoviePath(id)));
			// A renamed file failing the header check is deleted, so the next tap downloads it
			// again.
			if(!isValidMovie(id)){
				new File(getMoviePath(id)).delete();
				mError = R.string.invalid_movie_format;
			}
		} catch(MalformedURLException e){
			Log.e(TAG, e.toString());
			// Errors are recorded in mError instead of thrown because this runs on the worker
			// thread; run() shows the message.
			mError = R.string.cannot_connect_to_server;
		} catch(IOException e){
			Log.e(TAG, e.toString());
			mError = R.string.cannot_save_file;
		} finally {
			try{
				if(out != null) out.close();
				if(in != null) in.close();
			} catch(IOException e){
				Log.e(TAG, e.toString());
			}
			if(con != null) con.disconnect();
		}
	}
	
	public boolean isValidMovie(int id){
		if(id < 1) throw new RuntimeException();
		InputStream in = null;
		try{
			in = new FileInputStream(new File(getMoviePath(id)));
			// Reads up to the first 20 bytes, where an MP4 file's ftyp box and brand sit; the file
			// counts as valid only if "ftypmp42" appears there.
			byte[] buffer = new byte[20];
			in.read(buffer);
			String ftype = new String(buffer);
			Log.d(TAG, "ftype: " + ftype);
			return -1 != ftype.indexOf("ftypmp42");
		} catch(FileNotFoundException e){
			Log.e(TAG, e.toString());
		} catch(IOException e){
			Log.e(TAG, e.toString());
		} finally {
			try{
				if(in != null) in.close();
			} catch(IOException e){
				Log.e(TAG, e.toString());
			}
		}
		// Missing or unreadable files count as invalid.
		return false;
	}

	public void createDirectories(){
		// mkdirs also creates missing parent folders and does nothing if the folder exists.
		new File(getMovieDirectory()).mkdirs();
	}
	
	protected boolean isLimited(){
		// The limit applies only when R.string.limit_24 is exactly the text "true".
		if(getResources().getString(R.string.limit_24).equals("true")){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			long initialTime = prefs.getLong("initialTime", -1);
			// The first call stores the current time and reports limited; onCreate calls isLimited
			// for this side effect so the clock starts at first launch.
			if(-1 == initialTime){
				// First run
				SharedPreferences.Editor e = prefs.edit();
				e.putLong("initialTime", System.currentTimeMillis());
				e.commit();
				return true;
			} else if (System.currentTimeMillis() - initialTime < 900000){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void run() {
		// Runs on the main thread via mHandler after FetchThread ends; clearing the flag lets a
		// new download start.
		mDownloadInProgress = false;
		if(mDialog != null) mDialog.dismiss();
		if(mError == 0) Toast.makeText(this, getResources().getString(R.string.download_complete), Toast.LENGTH_LONG).show();
		else {
			Toast.makeText(this, getResources().getString(mError), Toast.LENGTH_LONG).show();
			// Reset so the next download starts from success.
			mError = 0;
		}
	}
}
