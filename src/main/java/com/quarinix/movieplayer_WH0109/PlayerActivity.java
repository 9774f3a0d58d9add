package com.quarinix.movieplayer_WH0109;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayerActivity extends Activity {
	private static final String TAG = "PlayerActivity";
	private VideoView mVideoView = null;
			
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The title feature must be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The activity must be started with this extra; a missing extra makes getString return
        // null.
        String uri = this.getIntent().getExtras().getString("uri");
        Log.d(TAG, uri);
        
        // Create a linear layout
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        
        setContentView(linearLayout);
        
        // Create a video view
        mVideoView = new VideoView(this);
        mVideoView.requestFocus();
        
        // Create media controller
        MediaController mediaController = new MediaController(this);
        
        // Create layout params for video view
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // The view fills both dimensions, with its content centered horizontally.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mVideoView.setLayoutParams(params);
        
        // Associate the media controller with the video view
        mVideoView.setMediaController(mediaController);
        
        // Add video view in current layout
        linearLayout.addView(mVideoView);
        
        // At last, set video uri and start video
        mVideoView.setVideoURI(Uri.parse(uri));
        // VideoView begins playing once the URI has been prepared.
        mVideoView.start();
    }
}
