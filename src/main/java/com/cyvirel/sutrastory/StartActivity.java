package com.cyvirel.sutrastory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.sutrastory.iab.IABservice;

/**
 * Launch screen: updates the database when needed, then opens MainActivity.
 */

public class StartActivity extends  AppCompatActivity {
	private StartHandler handler = null;
    private ProgressDialog progressDialog=null;
    private Context context;

    /**
     * True once the database file exists under the app's databases directory.
     */
    private boolean hasDatabase() {
		final String DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		final String DB_NAME = "sutrastory_new4.db";
		return AppUtils.fileExists(DB_PATH+ DB_NAME);
	}

    
    private class StartHandler extends Handler { 
            
            @Override 
            public void handleMessage(Message msg) { 
                    switch(msg.what){
						// The update finished, so move on to the list.
						case 2455: // update finished
							openMainActivity();
							break;
                            case 9437238: // update failed
                                    if(progressDialog!=null&&progressDialog.isShowing()){
                                            progressDialog.dismiss();
                                            progressDialog=null;
                                    }
                                    // The list opens with the articles already on the device.
                                    openMainActivity();
                                    break;
                            default:
                                    super.handleMessage(msg); 
                    }     
            }     
    } 

    /**
     * Finishes StartActivity after starting the list, so Back does not return to this screen.
     */
    private void openMainActivity(){
        if(progressDialog != null){
			progressDialog.cancel();
			progressDialog.dismiss();
			progressDialog = null;
		}
        
        Intent i= new Intent();
        i.setClass(this, MainActivity.class);
        startActivity(i);
		finish();
    }
    
    @Override     
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_start); 
        context=this;
        // The service is created only while the purchase inventory is not yet loaded, so returning
        // to this screen does not create it again.
        if (!IABservice.inventoryLoaded) {
        	new IABservice(this);
        }
        
        handler = new StartHandler();

        
    }     
      
      
    @Override     
    public boolean onCreateOptionsMenu(Menu menu) { 
            // Inflate the menu; this adds items to the action bar if it is present. 
            getMenuInflater().inflate(R.menu.start, menu); 
            return true; 
    }     
     
    @Override     
    public boolean onOptionsItemSelected(MenuItem item) { 
            System.gc(); 
            // Handle item selection 
            switch(item.getItemId()) { 
            case R.id.menu_exit: 
                    finish(); 
                    break; 

            } 
             
            return super.onOptionsItemSelected(item); 
    } 
    
    @Override
    protected void onResume() { 
    		super.onResume();

    		// When offline, skip the update check and open the list at once. Posting defers the
    		// switch until onResume has returned.
    		if(!AppUtils.isNetworkConnected(this)) {
                handler.postDelayed(new DelayedLaunch(),0);
                return;

        	}
    		// An update runs only when the database file exists and AppUtils.isDbOutdated(this, 1)
    		// agrees. The handler opens the list when the update finishes.
    		if(hasDatabase() && AppUtils.isNetworkConnected(this) && AppUtils.isDbOutdated(this, 1)) {
    			//Check for update if downloaded db exists  
    			AppUtils.downloadDatabase(this, handler);
    			progressDialog = new ProgressDialog(this);
    			progressDialog.setTitle(getString(R.string.updating));
    			progressDialog.setMessage(getString(R.string.please_wait));
    			progressDialog.show();
    		}
    		else {
    			// In every other case the launch screen stays up for one second before the list
    			// opens.
    			handler.postDelayed(new DelayedLaunch(),1000);
    			return;

    		}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // A launch still queued is dropped; onResume queues it again.
        handler.removeCallbacksAndMessages(null);
    }

    private class DelayedLaunch implements Runnable 
    { 
            @Override 
            public void run() {      
                openMainActivity();
            } 

    }

}
