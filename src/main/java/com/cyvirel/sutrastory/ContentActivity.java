/*
 * Shows one article from the local database with an optional image, reads it aloud through the
 * platform text-to-speech engine, and offers translation and font-size actions. onCreate reads the
 * article index, number and title from the launch intent, loads the text and image name through
 * NewsStore, and converts the text when the stored "code" preference is "gb". The image is decoded
 * in loadArticle and passed to ImageHandler as a message. Speech requests are posted to that same
 * handler as SpeakRunnable with a 500 ms delay. The engine is created in onCreate and onStart,
 * marked ready by onInit, and shut down in onStop.
 */
package com.cyvirel.sutrastory;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.cyvirel.sutrastory.ads.AdHelper;
import com.cyvirel.sutrastory.database.NewsStore;
import com.cyvirel.sutrastory.iab.IABservice;

import java.util.HashMap;
import java.util.Locale;

/**
 * Content display setting: traditional or simplified Depends on user setting
 *
 */
public class ContentActivity extends AppCompatActivity implements
        TextToSpeech.OnInitListener {
    /**
     * Posted to handler by the speak button and the TTS menu item; it is created in onCreate, so
     * both paths rely on onCreate having run.
     */
    public SpeakRunnable speakRunnable;
    /**
     * Static, so these values outlive this instance and are shared by every ContentActivity; -1
     * means no extras have been read yet, and setupActionBar overwrites them from the intent.
     */
    private static int articleIndex = -1;
    private static int articleNumber = -1;
    /**
     * Static copy of the current article text, converted when simplified text is chosen; the speak
     * and translate buttons and SpeakRunnable all read it.
     */
    private static String contentText;
    private static String imageName;
    private ImageHandler handler;
    private ImageView imageView;
    private Button speakButton;
    private Button stopButton;
    private Button transferButton;
    private TextView contentView;
    /**
     * Defaults to traditional; onCreate sets it false only when the "code" preference equals "gb".
     */
    private boolean isTraditional = true;
    private TextToSpeech tts;
    /**
     * Set only by onInit and cleared by stopTts; each speech path checks it before speaking.
     */
    private boolean ttsReady = false;

    /**
     * 提示缺少語音包，詢問連接安裝
     */
    private void showMissingVoiceDialog() {
        // Shown when the voice data check reports missing data or when speech is attempted before
        // the engine is ready.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" 缺少需要的語音包 ");
        builder.setMessage(" 下載安裝缺少的語音包 ");
        builder.setPositiveButton(" 確定 ",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the market: scheme first; if no activity handles it,
                            // ActivityNotFoundException falls back to the web URL for the same
                            // listing.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.googlecode.eyesfree.espeak")));
                        } catch (ActivityNotFoundException anf) {
                            // android-market protocol is not supported
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://play.google.com/store/apps/details?id=com.googlecode.eyesfree.espeak")));
                        }
                    }
                });
        builder.setNegativeButton(" 取消 ", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the whole activity, not only the dialog.
                ContentActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestTtsData() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Request code 0 is the only one onActivityResult handles; the result code reports whether
        // voice data is installed.
        startActivityForResult(checkIntent, 0);
    }

    private void loadAd() {
        // Hides the banner only when the purchase inventory has loaded and reports premium;
        // otherwise, including before the inventory loads, AdHelper shows an ad.
        if (IABservice.inventoryLoaded && IABservice.isPremium) {
            AdView adView = findViewById(R.id.adView);
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } else {
            AdHelper.showAd(this, true, true);
        }
    }

    private void setupActionBar() {
        Bundle bundle = getIntent().getExtras();
        String title = "";
        if (bundle != null) {
            // Missing keys give getInt's default of 0. The title joins number and name, so
            // article_num 12 with title "X" gives "12.X"; with no extras it is the leftover static
            // number plus ".", which is "-1." if none was ever read.
            articleIndex = bundle.getInt("index");
            articleNumber = bundle.getInt("article_num");
            title = bundle.getString("title", "");
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(articleNumber + "." + title);
    }

    private void handleMissingVoice() {
        showMissingVoiceDialog();
    }

    private boolean loadArticle(final int index) {
        boolean isOK = false;
        NewsStore newsStore = null;
        try {
            // A fresh NewsStore is opened for each load and closed in finally, including when
            // SQLiteException is thrown.
            newsStore = new NewsStore(this);
            // An empty store leaves isOK false, so showArticle returns and the text view is left
            // unchanged.
            if (newsStore.getCount() > 0) {
                contentText = newsStore.getText(index);
                imageName = newsStore.getImageName(index);
                imageView = findViewById(R.id.img);
                // Image names of four characters or fewer count as no image; a name such as ".jpg"
                // (length 4) hides the view.
                if (imageView == null || imageName == null
                        || imageName.length() <= 4) {
                    imageView.setVisibility(View.GONE);
                } else {
                    // The bitmap is decoded here, on the calling thread, from the external storage
                    // folder; decodeFile returns null on failure, and ImageHandler then hides the
                    // view.
                    if (AppUtils.hasImageFile(imageName)) {
                        String absolutePath = Environment
                                .getExternalStorageDirectory().getAbsolutePath()
                                + "/sutrastory_sql_images/";
                        if (handler != null) {
                            // the decoded image is shown by the handler
                            Message m = new Message();
                            // This what code must match the one checked in
                            // ImageHandler.handleMessage.
                            m.what = 152043521;
                            m.obj = BitmapFactory.decodeFile(absolutePath
                                    + imageName);
                            handler.sendMessage(m);
                        }
                    }
                }
                // Success depends only on the store being non-empty, not on whether an image was
                // found.
                isOK = true;
            }
        } catch (SQLiteException sqliteException) {
            // On failure contentText and imageName keep their previous values and isOK stays
            // false.
            Log.e(this.getClass().getSimpleName(),
                    "Could not create or Open the database");
        } finally {
            if (newsStore != null) {
                newsStore.closeDatabases();
            }
        }
        return isOK;
    }

    /**
     * Set up all button handlers
     */
    private void setupButtons() {
        speakButton = findViewById(R.id.btn_speak);
        speakButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no text to speak, or before the handler exists, the tap is ignored.
                if (contentText == null || contentText.trim().isEmpty()
                        || handler == null) {
                    return;
                }
                // The voice data check is requested but the speak run is still posted; if the
                // engine is not ready when it runs, SpeakRunnable shows the missing-voice dialog.
                if (!ttsReady) {
                    requestTtsData();
                }

                // Clearing pending runs first means several taps within 500 ms lead to a single
                // speak.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(speakRunnable, 500);
            }
        });

        stopButton = findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancels a pending delayed speak before stopping any speech already in progress.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    if (tts != null && tts.isSpeaking()) {
                        tts.stop();
                    }
                }
            }
        });
        transferButton = findViewById(R.id.btn_transfer);
        transferButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (contentText == null || contentText.trim().isEmpty()) {
                    return;
                }

                // Texts shorter than the limits are used whole. For a 50-character text the dialog
                // title is its first 20 characters, trimmed, plus "...", and the summary is all 50
                // characters plus "...", a newline, the see_more string and a newline.
                String summary = contentText.substring(0,
                        Math.min(300, contentText.length()))
                        + "...\n" + getString(R.string.see_more) + '\n';
                AppUtils.showTranslateDialog(ContentActivity.this,
                        contentText.substring(0, Math.min(20, contentText.length())).trim()
                                + "...", summary);
            }
        });
    }

    private void showArticle(int index) {
        if (!loadArticle(index)) {
            return;
        }
        // Conversion happens after loading, so contentText holds the converted text that speech
        // and translation also use.
        if (!isTraditional) {
            contentText = AppUtils.transformText(contentText);
        }

        contentView = findViewById(R.id.tv_content_text);
        if (contentView != null) {
            // Size comes from the "i_font_size" preference, 22 when unset.
            int fontSize = AppUtils.getPrefInt(this,
                    "i_font_size", 22);
            contentView.setTextSize(fontSize);
            // Article 12 is shown as " (12) " followed by the text and two newlines.
            contentView.setText(" (" + articleNumber
                    + ") " + contentText + "\n\n");
        }

        System.gc();
    }

    private void showFontSizeDialog() {
        FontSizeDialog.show(this, contentView, null);
    }

    private void stopTts() {
        if (tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
            // Shutdown releases the engine; setting tts to null lets onStart build a new one, and
            // clearing ttsReady makes speech wait for the next onInit.
            tts.shutdown();
            tts = null;
            ttsReady = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
                        Log.e("SutraStory", "TTS Engine is installed!");
                        // PASS only reports the result; ttsReady itself is set by onInit.
                        AppUtils.showToast(this, "TTS Engine is installed!");
                        break;
                    case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
                    case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
                    case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
                        // missing data, install it
                        Log.e("SutraStory", "Need language stuff:" + resultCode);
                        // Bad data, missing data and missing volume all lead to the install
                        // dialog.
                        handleMissingVoice();
                        break;
                    case TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL:
                    default:
                        Log.e("SutraStory", "Got a failure. TTS apparently not available");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        setupActionBar();

        // Initialisation is asynchronous; onInit runs later, so speech requested before then finds
        // ttsReady false.
        tts = new TextToSpeech(this, this);

        // The handler must exist before showArticle, since loadArticle sends the decoded image
        // only when handler is non-null.
        handler = new ImageHandler();
        speakRunnable = new SpeakRunnable();

        // A new IABservice is created only while its static inventoryLoaded flag is false; loadAd
        // below reads those flags at once, so an unloaded inventory shows ads.
        if (!IABservice.inventoryLoaded) {
            new IABservice(this);
        }
        String code = AppUtils.getPrefString(this, "code",
                "big5");

        // Any value other than "gb", including the "big5" default, keeps traditional text.
        isTraditional = !code.equals("gb");
        // articleIndex was just set by setupActionBar, so that call must come first.
        showArticle(articleIndex);
        setupButtons();
        loadAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content, menu);
        return true;
    }

    @Override
    public void onInit(int status) {
        boolean isTtsReady = false;
        if (status == TextToSpeech.SUCCESS) {
            tts.setPitch(1.0f);
            tts.setSpeechRate(1.0f);
            // Pitch and rate are kept at the normal 1.0; missing data or an unsupported language
            // leaves the engine marked not ready.
            int result = tts.setLanguage(Locale.CHINESE);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("SutraStory", "TTS: ERROR! This Language is not available");
            } else {
                Log.e("SutraStory", "TTS: OK, Language is available");
                isTtsReady = true;
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
        // Written once at the end, so any failure leaves speech disabled until a later onInit.
        ttsReady = isTtsReady;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home falls through to exit: both set RESULT_OK and finish.
            case android.R.id.home:
                // app icon in action bar clicked; quit
            case R.id.menu_exit:
                // quit directly
                this.setResult(RESULT_OK);
                this.finish();
                break;
            case R.id.menu_change_font_size:
                showFontSizeDialog();
                break;
            // Same flow as the speak button but without its empty-text and null-handler checks;
            // SpeakRunnable returns on empty text itself.
            case R.id.menu_tts:
                if (!ttsReady) {
                    requestTtsData();
                }
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(speakRunnable, 500);
                break;
            default:
                break;
        }
        // super is called for every item, including handled ones, and its return value is what the
        // menu receives.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("HandlerLeak")
    private class ImageHandler extends Handler {

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // Other what codes are ignored; runnables posted to this handler run directly and
            // never reach handleMessage.
            if (msg.what == 152043521) {
                imageView = findViewById(R.id.img);
                try {
                    // A null obj, as when decodeFile fails, hides the view.
                    if (msg.obj != null && (msg.obj instanceof Bitmap)) {

                        if (imageView != null) {
                            imageView.setImageBitmap((Bitmap) msg.obj);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    private class SpeakRunnable implements Runnable {
        @Override
        public void run() {
            // If the engine is not ready, the install dialog is shown instead of speaking.
            if (!ttsReady) {
                handleMissingVoice();
                return;
            }

            final String text = contentText == null ? null : contentText.trim();
            final String tag = "SutraStory";
            if (text == null || text.trim().isEmpty()) {
                Log.e(tag, "no text.");
                return;
            }
            String msg;
            if (tts != null) {
                // Current speech is stopped, then this thread waits 800 ms before starting again.
                if (tts.isSpeaking()) {
                    Log.e(tag, "tts isSpeaking... stop");
                    tts.stop();
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Routes speech to the music stream; QUEUE_FLUSH drops anything still queued.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                        String.valueOf(AudioManager.STREAM_MUSIC));
                // speak returns SUCCESS once the text is queued, not when it finishes; any other
                // result is logged as an error.
                if (tts.speak(text,
                        TextToSpeech.QUEUE_FLUSH,
                        params) == TextToSpeech.SUCCESS) {
                    Log.d(tag, "TextToSpeech.SUCCESS.");
                    return;
                } else {
                    msg = "TextToSpeech.ERROR";
                }
            } else {
                msg = "enter speakOut()...Fail, mtts=null.";
            }
            Log.e(tag, msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop shuts the engine down, so it is created again when the activity comes back.
        if (tts == null) {
            tts = new TextToSpeech(this, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The engine is stopped and released each time the activity stops; onStart creates it
        // again.
        stopTts();
        System.gc();
    }
}
