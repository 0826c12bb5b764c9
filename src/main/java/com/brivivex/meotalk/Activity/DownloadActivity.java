/*
 * Downloads a file named in the launching Intent through the system DownloadManager, shows its
 * progress and opens the package installer when it finishes. The download id is stored in
 * PFManager under the file name, and the finished file's URI under the URL. This lets a reopened
 * screen resume tracking, or install the saved file without downloading again. A background thread
 * polls DownloadManager while the downloading flag is true; onPause stops it and unregisters the
 * broadcast receiver, and onResume restarts both while a stored id remains. The cancel button
 * either cancels the running download or starts a new one.
 */
package com.brivivex.meotalk.Activity;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.R;

import java.io.File;

public class DownloadActivity extends BaseActivity {

	private DownloadManager downloadManager;
	private long downloadReference;
	private Thread trackingThread;
	/**
	 * Set true by startTrackingProgress and false on cancel, failure, success or removal. It both
	 * ends the polling loop and decides what the cancel button does.
	 */
	boolean downloading = false;
	private String fileName, url, title, desc;
	private TextView mTxtTitle, mTxtFileName, mTxtPercentage, mTxtUrl;
	private ProgressBar mProgressBar;
	private ImageButton mBtnBack;
	private Button mBtnCancel;
	private String gameDirPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		initialize();
        
        initData();
	}

	private void initialize() {
		/* Get UI objects */
		mTxtTitle = (TextView) findViewById(R.id.Download_Txt_Title);
		mTxtFileName = (TextView) findViewById(R.id.Download_Txt_FileName);
		mTxtPercentage = (TextView) findViewById(R.id.Download_Txt_Percentage);
		mTxtUrl = (TextView) findViewById(R.id.Download_Txt_Url);
		mProgressBar = (ProgressBar) findViewById(R.id.Download_ProgressBar);
		mBtnBack = (ImageButton) findViewById(R.id.Download_Btn_Back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        mBtnCancel = (Button) findViewById(R.id.Download_Btn_Cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The same button cancels while a download is being tracked and restarts one
				// otherwise; startDownload and cancelDownload swap its label to match.
				if (downloading)
					cancelDownload();
				else 
					startDownload();
			}
		});
	}

	private void initData() {
		/* Get parameters from the Intent */
        Intent intent = getIntent();
        fileName = intent.getStringExtra("FileName");
        url = intent.getStringExtra("Url");
        title = intent.getStringExtra("Title");
        desc = intent.getStringExtra("Desc");
        
        /* Initialize Label */
        mTxtTitle.setText(title + " " + getResources().getString(R.string.download));
        mTxtFileName.setText(desc);
        mTxtUrl.setText(url);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		gameDirPath = getTemporaryDirPath("APKs");
		
		/* get download reference */
	    long refer = PFManager.getLong(fileName, -1L);
	    if (refer == -1L) // First Download
	    {   
	    	/* If install package existed already, don't redownload */
        	String savedFilePath = PFManager.getString(url, "");
        	// A non-empty saved path means an earlier download of this URL finished, so the
        	// installer opens directly and the activity finishes inside startInstall.
        	if (!savedFilePath.equals("")) 
        	{
        		startInstall(Uri.parse(savedFilePath));	
        		
        		/* Update update status */
	            PFManager.setLong(fileName, -1L);
        	} 
        	else
        	{
	    		startDownload();
			}
	    	
		} 
	    else // Download already started, resume tracking it
		{
	    	// Reuses the stored id so queries, the receiver and the polling thread follow the
	    	// download that is already running.
	    	downloadReference = refer;
	    	registerDownloadReceiver();
	    	startTrackingProgress();
		}
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume();
		
		//-- A download left at pause goes on: track it again
		if (!downloading && PFManager.getLong(fileName, -1L) != -1L) 
		{
			registerDownloadReceiver();
			startTrackingProgress();
		}
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause();
		
		//-- If downloading... 
		if (downloading) 
		{
			// Stops polling and unregisters so the receiver registration stays paired with
			// onResume. The stored id is left set, so onResume resumes tracking.
			cancelTrackingProgress();
			unregisterDownloadReceiver(); 
		}
	}

	private void startDownload() {
		/* Download the package */
	    Uri Download_Uri = Uri.parse(url);
	    DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
	 
	    //Restrict the types of networks over which this download may proceed.
	    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
	    //Set whether this download may proceed over a roaming connection.
	    request.setAllowedOverRoaming(false);
	    //Set the title of this download, to be displayed in notifications (if enabled).
	    request.setTitle(title);
	    //Set a description of this download, to be displayed in notifications (if enabled)
	    request.setDescription(desc);
	 
	    // gameDirPath is an absolute path, so its leading slash separates it from the downloads
	    // directory name; the file is saved under fileName inside the app's external files
	    // directory.
	    request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS + gameDirPath, fileName);
	 
	    // The returned id is what the polling thread, remove and the broadcast receiver all use to
	    // identify this download.
	    downloadReference = downloadManager.enqueue(request);
	    
	    registerDownloadReceiver();
	    startTrackingProgress();
	    
	    //-- Save download reference
	    PFManager.setLong(fileName, downloadReference);
	    
	    mBtnCancel.setText(getResources().getString(R.string.cancel));
	}
	
	/**
	 * Stops polling before removing the download, then clears the stored id so the next open
	 * starts fresh, and resets the progress display and button label.
	 */
	private void cancelDownload() {
		cancelTrackingProgress();
		
		/* Cancel download */
		downloadManager.remove(downloadReference);
		unregisterDownloadReceiver();
		
	    /* Update update status */
		PFManager.setLong(fileName, -1L);
	    
	    /* Update UI */
	    mProgressBar.setProgress(0);
	    mTxtPercentage.setText("0%");
	    
	    mBtnCancel.setText(getResources().getString(R.string.download));
	}
	
	/**
	 * Reacts only to completion broadcasts whose id matches the current download. Every status
	 * except success clears the stored id; on success the polling thread does the saving and
	 * installing.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
	        if (downloadReference == referenceId) 
	        {
	        	Log.e(title, desc);
	        	//-- Check download status
	        	DownloadManager.Query query = new DownloadManager.Query();
	        	query.setFilterById(downloadReference);
	        	
	        	Cursor cursor = null;
	        	
	        	cursor = downloadManager.query(query);
	        	try {
	        		cursor.moveToFirst();
				
		        	int columnIndex = cursor
		        	        .getColumnIndex(DownloadManager.COLUMN_STATUS);
		        	int status = cursor.getInt(columnIndex);
		        	int fileNameIndex = cursor
		        	        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
		        	cursor.getString(fileNameIndex);
		        	int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
		        	cursor.getInt(columnReason);
		        	
		        	switch (status) {
		        	case DownloadManager.STATUS_FAILED:
		        	    Log.e("DOWNLOAD_MANAGER = ","FAILED");
		        	    
		        	    /* Update update status */
			        	PFManager.setLong(fileName, -1L);
		        	    break;
		        	case DownloadManager.STATUS_PAUSED:
		        		Log.e("DOWNLOAD_MANAGER = ","PAUSED");
		        		/* Update update status */
			        	PFManager.setLong(fileName, -1L);
		        	    break;
		        	case DownloadManager.STATUS_PENDING:
		        		Log.e("DOWNLOAD_MANAGER = ","PENDING");
		        		/* Update update status */
			        	PFManager.setLong(fileName, -1L);
		        	    break;
		        	case DownloadManager.STATUS_RUNNING:
		        		Log.e("DOWNLOAD_MANAGER = ","RUNNING");
		        		/* Update update status */
			        	PFManager.setLong(fileName, -1L);
		        	    break;
		        	case DownloadManager.STATUS_SUCCESSFUL:
		        		Log.e("DOWNLOAD_MANAGER = ","SUCCESS");
		        	    break;
		        	}
				}
				catch (Exception e){
					e.printStackTrace();
				}
	        }
	    }
	};

	private void registerDownloadReceiver() {
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	    registerReceiver(downloadReceiver, intentFilter);	
	}
	
	private void unregisterDownloadReceiver() {
		unregisterReceiver(downloadReceiver);
	}
	
	/**
	 * Returns the absolute form of the package name followed by subDir, creating the directory if
	 * it is absent. startDownload uses only this path string, as part of the download's subpath.
	 */
	private String getTemporaryDirPath(String subDir) {
		File tempDir = new File(getPackageName() + "/" + subDir);
        if ( ! tempDir.exists()  ) {
            tempDir.mkdirs();
        }
        return tempDir.getAbsolutePath();
	}
	
	/**
	 * Starts a new polling thread on each call. Each pass queries the download's row, updates the
	 * stored state on failure or success, and posts the progress to the UI.
	 */
	private void startTrackingProgress() {
		downloading = true;
		trackingThread = new Thread(new Runnable(){
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void run() {
				while (downloading) {

				    DownloadManager.Query q = new DownloadManager.Query();
				    q.setFilterById(downloadReference);

				    Cursor cursor = downloadManager.query(q);
				    if (!cursor.moveToFirst()) {
				    	//-- The download was removed from the system's list
				    	cursor.close();
				    	PFManager.setLong(fileName, -1L);
				    	downloading = false;
				    	break;
				    }
				    
				    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				 
				    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				    // Failure clears the stored id; the loop ends after this pass finishes its
				    // progress update.
				    if (status == DownloadManager.STATUS_FAILED) {
				    	PFManager.setLong(fileName, -1L);
				    	downloading = false;
				    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
				         // On success the file's URI is saved under the URL so a later initData
				         // installs it directly. The installer is then opened, which also finishes
				         // the activity, and the stored id is cleared.
				         Uri downloadedFile = downloadManager.getUriForDownloadedFile(downloadReference);
				         
				         PFManager.setString(url, downloadedFile.toString());
				         
				         startInstall (downloadedFile);

				         PFManager.setLong(fileName, -1L);
				         
				         downloading = false;
				    }
				 
				    // The division is done in float so partial progress is not truncated:
				    // 2,500,000 of 10,000,000 bytes gives 25.0, shown as 25%.
				    final double dl_progress = ((float) bytes_downloaded / bytes_total) * 100;

				    // Views may only be touched on the UI thread, so the computed value is posted
				    // there.
				    runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				        	mProgressBar.setProgress((int)dl_progress);
				        	mTxtPercentage.setText((int)dl_progress + "%");
				        }
				    });

				    cursor.close();
				}
			}
		});
		trackingThread.start();
		
	}
	
	/**
	 * Clearing the flag makes the loop exit after its current pass; the interrupt and the dropped
	 * reference leave the next start to create a fresh thread.
	 */
	private void cancelTrackingProgress() {
		downloading = false;
		if (trackingThread != null) {
			trackingThread.interrupt();
			trackingThread = null;
		}
	}
	
	/**
	 * Opens the given URI with the Android package-archive MIME type in a new task, then closes
	 * this screen.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startInstall (Uri downloadedFilePath) {
		Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(downloadedFilePath, "application/vnd.android.package-archive");
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
		startActivity(install);

		/* Finish downloading progress */
		finish();
	}
}
