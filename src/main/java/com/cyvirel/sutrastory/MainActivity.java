/*
 * Lists article titles from the local database and opens ContentActivity for a tapped row.
 * setupList reads the big5/gb preference, loadArticles turns the stored titles into numbered
 * lines, and a new ArticleAdapter wrapped in AdapterWrapper is set on the RecyclerView.
 * ReloadHandler rebuilds the list on the font dialog's message. It recreates the activity when a
 * download finishes and drops the progress dialog when one fails. The static fields big5Mode,
 * totalArticles and textSize outlive any one instance, and ArticleAdapter reads textSize.
 */
package com.cyvirel.sutrastory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.cyvirel.sutrastory.adapter.AdapterWrapper;
import com.cyvirel.sutrastory.database.NewsStore;
import com.cyvirel.sutrastory.ads.AdHelper;
import com.cyvirel.sutrastory.helper.UpdateTask;
import com.cyvirel.sutrastory.iab.IABActivity;
import com.cyvirel.sutrastory.iab.IABservice;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

	private final static String PREF_CODE = "code";
	private final static String CODE_BIG5 = "big5";
	private final static String CODE_GB = "gb";
	/**
	 * Static, so it survives recreate(); setupList resets it from the preference on each call.
	 */
	private static boolean big5Mode = true;
	private static int totalArticles;
	private ArrayList<String> articles = null;
	private RecyclerView recyclerView;
	private ArticleAdapter adapter;
	/**
	 * Stays -1 until setupList reads the font-size preference; ArticleAdapter skips sizing while
	 * it is not positive.
	 */
	public static int textSize=-1;
	private int selectedIndex=-1;
	private ArrayList<String> displayLines = new ArrayList<>();
	private ReloadHandler handler = new ReloadHandler();
	private ProgressDialog progressDialog=null;

	/**
	 * Reports taps on rows without consuming touches: onInterceptTouchEvent always returns false,
	 * so scrolling keeps working.
	 */
	public static class ItemTouchListener implements RecyclerView.OnItemTouchListener{
		private OnItemClickListener listener;
		private GestureDetector gestureDetector;

		public ItemTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener clickListener){
			listener=clickListener;
			gestureDetector=new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
				@Override public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}
			});
		}

		 @Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

			View child= rv.findChildViewUnder(e.getX(), e.getY());
			// The detector is fed only when a row is under the finger and a listener exists, and
			// it returns true on a single tap-up. The reported adapter position can be -1 for a
			// row being removed, and openArticle ignores that.
			if(child!=null&&listener !=null &&gestureDetector.onTouchEvent(e)){
				listener.onItemClick(child, rv.getChildAdapterPosition(child));
			}
			return false;
		}
		@Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {		}

		@Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {		}
	}

	public interface OnItemClickListener{
		void onItemClick(View view, int position);
	}
	

	private class ReloadHandler extends Handler {

		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				// After a finished download the activity is recreated, so onCreate reloads
				// everything from the new database.
				case 2455: // update finished
					if(progressDialog!=null){
						progressDialog.cancel();
						progressDialog.dismiss();
						progressDialog=null;
					}
					recreate();
					System.gc();
					break;
				case 9437238: // update failed
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.dismiss();
						progressDialog=null;
					}
					break;
				case 7341056: // reload the article list
					setupList();
					break;
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);

	    // A child activity that returns result code 0x999 closes this list as well.
	    if(resultCode==0x999) {
	    	finish();
	    	System.gc();
	    }
	}
	
	private void openArticle(int index){
		if(displayLines==null){
			return;
		}
		if(index>=0){
			// Rows are labelled from the total downwards, so with 120 articles index 0 is article
			// 120 and index 119 is article 1.
			int id= totalArticles- index;
			Intent i= new Intent();
			i.setClass(this, ContentActivity.class);
			i.putExtra("total_article_num", totalArticles);
			i.putExtra("article_num", id);
			i.putExtra("index", index);
			i.putExtra("title", articles.get(index));
			selectedIndex=index;
			startActivityForResult(i, 0);
		}
	}
	/**
	 * Load articles from database
	 * @return true if the titles were loaded
	 */
	private synchronized boolean loadArticles(){
		if(displayLines!=null||!displayLines.isEmpty()){
			if(displayLines!=null) displayLines.clear();
			displayLines=new ArrayList<>();
		}
		// Returns false when the count is zero, the titles are null, or an SQLiteException is
		// caught (a toast is shown); the store is closed in every case.
		NewsStore store = null;
		boolean success=false;
		
		try {
			store = new NewsStore(this);
			
			if((totalArticles=store.getCount())>0){
				articles = store.getTitles();
				if(articles==null) return false;
				String line;
				for(int i = 0; i< totalArticles; i++){
					// Each line is "(n) title", with n counting down from the total; a null title
					// keeps only the number. In GB mode the title goes through
					// AppUtils.transformText, and in Big5 mode it is used as stored with a
					// trailing space.
					line="("+(totalArticles-i)+") ";
					if(articles.get(i)!=null){
						if(!big5Mode)
							line+= AppUtils.transformText(""+articles.get(i));
						else{
							line+= articles.get(i)+ " ";
						}

					}
						if(displayLines !=null)
							displayLines.add(line);
				}
				success=true;
			} 
		}catch(SQLiteException e){
	    	Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
			AppUtils.showToast(this, getString(R.string.common_error_unknown));
		}finally{
			if(store != null) store.closeDatabases();
		}
		return success;
	}

	private synchronized void setupList(){
		// Any stored code other than "gb", including the default, selects Big5 mode.
		String code = AppUtils.getPrefString(this, PREF_CODE, CODE_BIG5);
		if(code.equals(CODE_GB)){
			big5Mode=false;
		}else{
			big5Mode=true;
		}
	 
		// If loading fails the method stops here, leaving the previous adapter and list in place.
		if(!loadArticles()) return;
		textSize = AppUtils.getPrefInt(MainActivity.this, "i_font_size", 22);

		recyclerView = findViewById(R.id.list);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// A fresh adapter over the newly built displayLines is installed on every call, so a
		// reload picks up new titles and the current font size.
		adapter= new ArticleAdapter(this, displayLines, 0);
		final AdapterWrapper wrapper = new AdapterWrapper<>(adapter, recyclerView);
		recyclerView.setAdapter(wrapper);
		// The divider and the tap listener are added on the first call only, so that one tap opens
		// one article after a reload.
		if(recyclerView.getItemDecorationCount()==0){
			// This manager only supplies the orientation (vertical by default) for the divider;
			// the list keeps the manager set above.
			LinearLayoutManager llManager = new LinearLayoutManager(this);
			DividerItemDecoration divider= new DividerItemDecoration(recyclerView.getContext(),llManager.getOrientation());
			recyclerView.addItemDecoration(divider);

			recyclerView.addOnItemTouchListener(new ItemTouchListener(getApplicationContext(), recyclerView, new OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					openArticle(position);

				}
				}));
		}
		if(selectedIndex>=0){
			recyclerView.scrollToPosition(selectedIndex);
		}
	}
	private void showFontSizeDialog() {
		FontSizeDialog.show(MainActivity.this, null, handler);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_list);
        new IABservice(this);

        // Ads are hidden only when both static IABservice flags are already set at this point;
        // otherwise AdHelper.showAd runs.
        if (IABservice.inventoryLoaded && IABservice.isPremium) {
        	//hide the ad for premium users
    		AdView mAdView = findViewById(R.id.adView);
    		if (mAdView != null) {
    		    mAdView.setVisibility(View.GONE);
    		}
		} else {
			AdHelper.showAd(this, false, false);
		}
	    // Create the list of items
		setupList();

		new UpdateTask(this).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_change_font_size:
            showFontSizeDialog();
			break;
		case R.id.menu_gb:
			if (!big5Mode) {
				return true;
			}
			
			// The choice is stored before rebuilding, because setupList rereads big5Mode from this
			// preference.
			AppUtils.putPrefString(this, PREF_CODE, CODE_GB);
			big5Mode=false;
			setupList();

			break;
		case R.id.menu_big5:
			if (big5Mode) {
				return true;
			}
			
			AppUtils.putPrefString(this, PREF_CODE, CODE_BIG5);
			big5Mode=true;
			setupList();

			break;
		case R.id.menu_update:
			checkForUpdates();
			break;
		case R.id.menu_about:
			new AppUtils().showAboutDialog(this);
			break;
        case R.id.menu_purchase:
            try {
                Intent intent = new Intent();
                intent.setClass(this, IABActivity.class);
                startActivity(intent);

            } catch(Exception e) {
                e.printStackTrace();
                AppUtils.showError(this, e.getLocalizedMessage());
            }
            break;
		case R.id.menu_exit:
			finish();
			break;
		}
		
		System.gc();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Messages and callbacks queued at this moment are discarded, so a pending reload or
		// download result is not handled.
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // refresh the list when the stored code matches the current mode
		if ((big5Mode && AppUtils.getPrefString(MainActivity.this, PREF_CODE, CODE_BIG5).equals(CODE_BIG5)) 
				|| (!big5Mode && AppUtils.getPrefString(MainActivity.this, PREF_CODE, CODE_BIG5).equals(CODE_GB))) {
			if(recyclerView!=null && adapter!=null){
				adapter.notifyDataSetChanged();
				recyclerView.invalidate();
			}
		}
	} // end onResume



	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Clearing the field here lets checkForUpdates start a new download later, since it
		// refuses while progressDialog is set.
		if(progressDialog!=null){
			progressDialog.cancel();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	private synchronized void checkForUpdates(){ 
		// A non-null dialog means a download is still running, so a second one is not started.
		if(progressDialog!=null) return;
		if(!AppUtils.isNetworkConnected(this)){
			AppUtils.showToast(this, getString(R.string.no_internet_connection));
			return;
		}
		AppUtils.downloadDatabase(this, handler);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.updating));
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();
	}

}
