/*
 * Streams a list of audio recitations described by a remote XML file, playing each entry's URL
 * through a single MediaPlayer and keeping the seek bar, time labels, status text and buttons in
 * step with it. onCreate binds the views and sets up ads, the seek bar and a call listener, then a
 * background thread parses the XML before the UI thread builds the surahs array and wires the list
 * and buttons, so no control can index that array before it exists. Every control reaches
 * startPlayback with currentIndex, and the player callbacks (onPrepared, onInfo, onCompletion,
 * onError) update the display and choose the next track. resumePosition is shared state: a nonzero
 * value makes startPlayback seek and restart the existing player instead of building a new one.
 */
package renvedor.yassine.al.jazairi;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.Surah;
import unnamed.SurahAdapter;
import unnamed.XmlParser;

/**
 * The activity is itself the listener for the player callbacks and the seek bar; startPlayback
 * registers it on each new player and setupSeekBar registers it on the seek bar.
 */
public class PlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Milliseconds where playback stopped. It is set by the Pause button, by a phone call and by a
     * seek drag, and cleared before every track change and in onPrepared, onInfo and onError, so
     * it only holds a value while the current player still holds the current track.
     */
    private int resumePosition = 0;
    /**
     * Null until the first play and again after releasePlayer or resetPlayer, which is why most
     * callers test it before use.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Index into surahs; it starts at 0, so pressing Play before touching the list plays the first
     * entry.
     */
    private int currentIndex;

    /**
     * Built by loadPlaylist in the same order as surahList, so a list position is also an index
     * here.
     */
    private Surah[] surahs;
    private ArrayList<HashMap<String, String>> surahList;
    /**
     * Each key is used twice: as the child tag name read from each XML element and as the key of
     * the map that stores its value.
     */
    private String numberKey = "num", nameKey = "name", urlKey = "url";
    private ListView playlistView;
    private ImageButton pauseButton;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    private TextView nowPlayingText, currentTimeText;
    private Handler handler;
    private AudioManager audioManager;
    /**
     * onCompletion tests repeat before autoNext, so when both are on the same track is replayed.
     */
    private boolean autoNext = true;
    private boolean repeat = false;
    private Menu menu;
    /**
     * paused is true after the Pause button and false after a seek drag paused the player;
     * onStopTrackingTouch uses it to decide whether to restart.
     */
    private boolean paused, online;
    private AdView adView;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;


    /**
     * One tick of the progress display. updateProgress reposts this runnable after 1000 ms, so
     * once onPrepared starts it, it runs every second until releasePlayer or resetPlayer removes
     * it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            updateCurrentTime();
        }
    };

    // Formater une durée en mm:ss ou hh:mm:ss
    private String formatTime(long milliseconds) {
        StringBuffer buffer = new StringBuffer();
        // Hours are not wrapped, only minutes and seconds. Example: 3725000 ms gives hours 1,
        // remainder 125000 so minutes 2, and 5000 so seconds 5, printed as "01:02:05"; 125000 ms
        // has hours 0 and prints "02:05".
        int minutes = (int) ((milliseconds % (1000 * 60 * 60)) / (1000 * 60));
        int hours = (int) ((milliseconds / (1000 * 60 * 60)));
        int seconds = (int) (((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        if (hours == 0) {
            buffer.append(String.format("%02d", minutes))
                    .append(":").append(String.format("%02d", seconds));
        } else {
            buffer.append(String.format("%02d", hours))
                    .append(":").append(String.format("%02d", minutes))
                    .append(":").append(String.format("%02d", seconds));
        }
        return buffer.toString();
    }

    // Afficher une boite de dialogue
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title1));
        builder.setMessage(message);
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(getString(R.string.positiveButton1), null);
        builder.create();
        builder.show();
    }


    // Affichage de la surate en cours dans la zone de texte
    private void setNowPlaying(String label, String title, String status) {
        // For example label "12", title T and status S show "12- T S".
        nowPlayingText.setText(label + "- " + title + " " + status);
    }

    // Reprendre la lecture à la position sauvegardée, ou préparer un nouveau lecteur pour l'URL
    private void startPlayback(String url) {
        // Resume path: the existing player is seeked and onPrepared is called directly, which
        // starts it and clears resumePosition. Every track change clears resumePosition first so
        // this path never resumes a stale track.
        if (resumePosition != 0) {
            mediaPlayer.seekTo(resumePosition);
            onPrepared(mediaPlayer);
        } else {
            // New-track path: any old player and its progress ticks are dropped before a fresh
            // player is built with this activity receiving all four callbacks.
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);

            try {
                // Any setDataSource failure goes to onError, which resets the player and shows the
                // error, and the method returns without preparing.
                mediaPlayer.setDataSource(url);
            } catch (IllegalArgumentException e) {
                onError(mediaPlayer, -1, -1);
                return;

            } catch (IllegalStateException e) {
                onError(mediaPlayer, -1, -1);
                return;

            } catch (IOException e) {
                onError(mediaPlayer, -1, -1);
                return;

            }

            try {
                // prepareAsync returns at once and onPrepared runs later; until then the spinner
                // shows and seeking and pausing are disabled.
                mediaPlayer.prepareAsync();
                showStatus(getString(R.string.ouverture));
                seekBar.setEnabled(false);
                pauseButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                resumePosition = 0;
            } catch (IllegalStateException e) {
                onError(mediaPlayer, -1, -1);
            }
        }
    }


    /**
     * True only when Integer.parseInt accepts the whole string; showStatus uses it to measure the
     * leading number.
     */
    private static boolean isNumeric(String str) {
        boolean numeric = false;
        try {
            Integer.parseInt(str);
            numeric = true;
        } catch (NumberFormatException ex) {

        }
        return numeric;
    }

    // Le titre commence par le numéro de la surate (1 à 3 chiffres) suivi de "- "
    private void showStatus(String status) {
        // Titles built by loadPlaylist read "number- name". For "114- X" the first three
        // characters parse, so the label is "114" and the name starts at index 5; for "12- X"
        // "12-" fails but "12" parses, name at 4; for "7- X" both fail, label "7", name at 3. The
        // "- " suffix makes every such title at least three characters long.
        if (isNumeric(surahs[currentIndex].title.substring(0, 1))) {
            if (isNumeric(surahs[currentIndex].title.substring(0, 3))) {
                setNowPlaying(surahs[currentIndex].title.substring(0, 3),
                        surahs[currentIndex].title.substring(5), status);
            } else if (isNumeric(surahs[currentIndex].title.substring(0, 2))) {
                setNowPlaying(surahs[currentIndex].title.substring(0, 2),
                        surahs[currentIndex].title.substring(4), status);
            } else {
                setNowPlaying(surahs[currentIndex].title.substring(0, 1),
                        surahs[currentIndex].title.substring(3), status);
            }
        } else {
            // A title not starting with a digit is shown whole, after the status.
            nowPlayingText.setText(status + " " + surahs[currentIndex].title);
        }
    }


    // Permet d'avoir le menu dans la barre ActionBar
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets a private static framework field so the system reports no hardware menu key and
            // the overflow menu appears in the action bar. Any failure, such as the field being
            // absent, is ignored and the default behaviour stays.
            Field permanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (permanentMenuKey != null) {
                permanentMenuKey.setAccessible(true);
                permanentMenuKey.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }

    // Lier les objets
    private void bindViews() {
        pauseButton = (ImageButton) findViewById(R.id.buttonPause);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        nowPlayingText = (TextView) findViewById(R.id.mediaNowPlaying);
        currentTimeText = (TextView) findViewById(R.id.currentTime);
        playlistView = (ListView) findViewById(R.id.listViewP);
    }


    // Annonces publicitaire
    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        // The emulator and the device whose id is in the testDevice string receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(getString(R.string.testDevice))
                .build();
        adView.loadAd(adRequest);
    }

    // Les mises à jour de la barre de progression
    private void setupSeekBar() {
        // Created on the UI thread in onCreate, so progressUpdater runs there. The spinner stays
        // hidden and Pause disabled until a player is prepared.
        handler = new Handler();
        seekBar.setOnSeekBarChangeListener(this);
        progressBar.setVisibility(View.INVISIBLE);
        pauseButton.setEnabled(false);
    }

    // Écoute des appels téléphoniques
    private void setupPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and answering both pause; the end of a call does not resume, so the user
                // presses Play, which resumes from the saved position.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    pausePlayback();
                }
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    pausePlayback();
                }
            }
        };
        // Removed with LISTEN_NONE in onDestroy.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    // Mettre en pause la lecture en cas de réception d'appel
    private void pausePlayback() {
        // Acts only while playing and saves the position so Play resumes; unlike the Pause button
        // it leaves paused and the spinner unchanged.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                resumePosition = mediaPlayer.getCurrentPosition();
                showStatus(getString(R.string.suspendu));
            }
        }
    }

    // Charger la liste de surahs
    private void loadPlaylist() {
        // Titles are built as "number- name", the form showStatus parses.
        surahs = new Surah[surahList.size()];
        for (int i = 0; i < surahList.size(); i++) {
            //Ajout du numéro+nom de la surate
            surahs[i] = new Surah(surahList.get(i).get(numberKey) + "- " + surahList.get(i).get(nameKey),
                    surahList.get(i).get(urlKey));
        }
        //Lier les params à la ListView
        SurahAdapter surahsAdapter = new SurahAdapter(this, R.layout.list_row_media, surahs);
        playlistView.setAdapter(surahsAdapter);
    }

    // Fonction de parse du fichier XML
    private void loadSurahs() {
        // Permits every operation on the thread that downloads the XML, which onCreate starts so
        // that the UI thread does not wait for the network.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //URL du fichier XML
        String url = getString(R.string.urlXML);
        // Each surate element becomes one map of its three child values, appended in document
        // order so list positions match.
        surahList = new ArrayList<HashMap<String, String>>();
        //La classe XmlParser gère le fichier XML
        XmlParser parser = new XmlParser();
        String xml = parser.parse(url);
        Element input = parser.getRootElement(xml);
        //Balises des surates
        NodeList nl = input.getElementsByTagName("surate");
        //Parse tous les node de surates
        for (int counter = 0; counter < nl.getLength(); counter++) {
            //Créer une hashMap pour stocker les Données de la surate montré en cours
            HashMap<String, String> map = new HashMap<String, String>();
            //référencer la currente Node au compteur
            Element elmt = (Element) nl.item(counter);
            //Stocker les données parsées
            map.put(numberKey, parser.getValue(elmt, numberKey));
            map.put(nameKey, parser.getValue(elmt, nameKey));
            map.put(urlKey, parser.getValue(elmt, urlKey));
            surahList.add(map);
        }
    }


    // Lecture de la surate choisie dans la liste
    private void setupListClick() {
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The network is checked on every tap. Tapping the current track with a player
                // present only acts when it is not playing, resuming from resumePosition if set.
                // Any other tap clears resumePosition before changing currentIndex so
                // startPlayback builds a new player.
                online = isNetworkAvailable();
                if (online) {
                    if ((currentIndex == position) && (mediaPlayer != null)) {
                        if (!mediaPlayer.isPlaying()) {
                            startPlayback(surahs[currentIndex].getUrl());
                        }
                    } else {
                        resumePosition = 0;
                        currentIndex = position;
                        startPlayback(surahs[currentIndex].getUrl());
                    }
                } else {
                    showMessage(getString(R.string.message1));
                }
            }
        });
    }

    // Implémentation des boutons de lecture
    private void setupControls() {
        setupPlayButton();
        setupPauseButton();
        setupNextButton();
        setupPreviousButton();
    }

    // Implémentation du bouton de lecture
    private void setupPlayButton() {
        ((ImageButton) findViewById(R.id.buttonPlay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                online = isNetworkAvailable();
                if (online) {
                    // An idle existing player resumes from resumePosition, or is rebuilt from the
                    // start when that is 0; with no player a new one is built for currentIndex.
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying()) {
                            startPlayback(surahs[currentIndex].getUrl());
                        }
                    } else {
                        startPlayback(surahs[currentIndex].getUrl());
                    }
                } else {
                    showMessage(getString(R.string.message1));
                }
            }
        });
    }

    // Implémentation du bouton de pause
    private void setupPauseButton() {
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // paused = true makes a later seek drag leave playback paused, storing the new
                // position for Play.
                mediaPlayer.pause();
                resumePosition = mediaPlayer.getCurrentPosition();
                showStatus(getString(R.string.suspendu));
                progressBar.setVisibility(View.INVISIBLE);
                paused = true;
            }
        });
    }

    // Implémentation du bouton de "Suivant"
    private void setupNextButton() {
        ((ImageButton) findViewById(R.id.buttonNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                online = isNetworkAvailable();
                if (online) {

                    // Lecture de la surate suivante, ou retour à la première
                    if ((currentIndex + 1) < surahs.length) {
                        resumePosition = 0;
                        currentIndex += 1;
                        startPlayback(surahs[currentIndex].getUrl());
                    } else {
                        resumePosition = 0;
                        currentIndex = 0;
                        startPlayback(surahs[currentIndex].getUrl());
                    }
                } else {
                    showMessage(getString(R.string.message1));
                }
            }
        });
    }

    // Implémentation du bouton de précédent
    private void setupPreviousButton() {
        ((ImageButton) findViewById(R.id.buttonPrevious)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                online = isNetworkAvailable();
                if (online) {
                    // Wraps at the start: index 0 moves to surahs.length - 1.
                    if ((currentIndex - 1) > -1) {
                        resumePosition = 0;
                        currentIndex -= 1;
                        startPlayback(surahs[currentIndex].getUrl());
                    } else {
                        resumePosition = 0;
                        currentIndex = surahs.length - 1;
                        startPlayback(surahs[currentIndex].getUrl());
                    }
                } else {
                    showMessage(getString(R.string.message1));
                }
            }
        });
    }

    // Libérer le lecteur et arrêter les mises à jour de progression
    private void releasePlayer() {
        // Stops, releases (release errors are ignored) and nulls the player, then cancels pending
        // ticks; updateProgress reads mediaPlayer, so a tick left queued would reach a null field.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {

            }

            mediaPlayer = null;
            if (progressUpdater != null) {
                handler.removeCallbacks(progressUpdater, null);
            }

        }
    }

    // Réinitialiser le lecteur et arrêter les mises à jour de progression
    private void resetPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Used by onError. The player is released and the field cleared so that the next Play
            // builds a new player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            // Ticks are removed for the same reason as in releasePlayer.
            if (progressUpdater != null) {
                handler.removeCallbacks(progressUpdater, null);
            }
        }
    }

    // Tester si la connexion internet existe
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();

        // No active network, or one not connected, counts as offline; otherwise the result is
        // isAvailable.
        if (activeNetworkInfo == null) {
            return false;
        } else if (!activeNetworkInfo.isConnected()) {
            return false;
        }
        return activeNetworkInfo.isAvailable();
    }

    // Opérations effectuées toutes les une seconde
    private void updateProgress() {
        // The seek bar's maximum is the duration set in onPrepared, so the thumb tracks the
        // position in milliseconds.
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
        handler.postDelayed(progressUpdater, 1000);
    }

    // Mise à jour de textView sur laquelle la durée de temps s'affiche
    private void updateCurrentTime() {
        currentTimeText.setText(formatTime(mediaPlayer.getCurrentPosition()));
    }


    // Fonctionnalité de diminuer ou d'augmenter le volume
    private void showVolumeDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            SeekBar seekAudio = new SeekBar(this);
            seekAudio.setProgress(0);
            seekAudio.setSecondaryProgress(0);

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The slider spans the music stream's full range and starts at its current volume; any
            // exception is printed and no dialog is shown.
            final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            final int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            seekAudio.setMax(max);
            seekAudio.setProgress(cur);

            builder.setView(seekAudio);
            seekAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The same stream as read above. Flags of 0 set the volume without showing the
                    // system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            builder.setTitle(getString(R.string.action_volume));
            builder.setPositiveButton(getString(R.string.positiveButton1), null);
            builder.create();
            builder.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The parameter shadows the field. Repeat replays currentIndex and autoNext moves on,
        // wrapping from the last entry to 0; resumePosition is 0 after onPrepared, so both build a
        // new player. With neither on, playback just stops. Offline, a message appears and nothing
        // plays.
        if (mediaPlayer != null) {
            online = isNetworkAvailable();
            if (online) {
                if (repeat) {
                    startPlayback(surahs[currentIndex].getUrl());
                } else if (autoNext) {
                    if ((currentIndex + 1) < surahs.length) {
                        currentIndex += 1;
                        startPlayback(surahs[currentIndex].getUrl());
                    } else {
                        currentIndex = 0;
                        startPlayback(surahs[currentIndex].getUrl());
                    }
                }
            } else {
                showMessage(getString(R.string.message1));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // A non-fatal report is sent to Firebase Crash each time the activity is created.
        FirebaseCrash.report(new Exception("---Crash Reporting " + "PlayerActivity" + "---"));

        // Views must be bound before any setup method touches them. The playlist must be loaded
        // before the controls can index surahs: it is downloaded off the UI thread, then listed
        // and the controls set up on the UI thread.
        disablePermanentMenuKey();
        bindViews();
        setupAds();
        setupSeekBar();
        setupPhoneListener();
        // The XML download runs off the UI thread; runOnUiThread is needed because the list and
        // buttons may only be touched from the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadSurahs();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPlaylist();
                        setupListClick();
                        setupControls();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        // Kept so onOptionsItemSelected can find and retitle the toggle items.
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        releasePlayer();
        // Unregistering stops the call listener from calling pausePlayback after the activity
        // ends.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Also called directly with -1, -1 from startPlayback and onPrepared. Returning true marks
        // the error as handled, so the player does not go on to call onCompletion.
        resetPlayer();
        showMessage(getString(R.string.error));
        showStatus(getString(R.string.arrete));
        progressBar.setVisibility(View.INVISIBLE);
        pauseButton.setEnabled(false);
        resumePosition = 0;
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            // Buffering shows the spinner but keeps the controls enabled. The end of buffering
            // hides the spinner; unless playback was paused meanwhile, it also shows the playing
            // status and clears any saved position.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                showStatus(getString(R.string.buffering));
                seekBar.setEnabled(true);
                pauseButton.setEnabled(true);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (!mediaPlayer.isPlaying()) {
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                }
                showStatus(getString(R.string.lecture));
                seekBar.setEnabled(true);
                pauseButton.setEnabled(true);
                resumePosition = 0;
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
        // Other info codes are ignored but still reported as handled.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Releases the player before the default handling finishes the activity, so audio
                // stops with it.
                releasePlayer();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Volume Manager
        if (id == R.id.action_volume) {
            showVolumeDialog();
        }

        //Auto Next
        if (id == R.id.action_lecture_auto_stop) {
            // Each toggle flips its flag and retitles the item to name the action the next tap
            // will perform, then confirms with a toast; the two flags are independent.
            MenuItem menuItem = menu.findItem(R.id.action_lecture_auto_stop);
            if (autoNext) {
                autoNext = false;
                menuItem.setTitle(getString(R.string.action_lecture_auto));
                Toast.makeText(this,getString(R.string.toast_lecture_auto_stop_fait),Toast.LENGTH_SHORT).show();
            } else {
                autoNext = true;
                menuItem.setTitle(getString(R.string.action_lecture_auto_stop));
                Toast.makeText(this,getString(R.string.toast_lecture_auto_fait),Toast.LENGTH_SHORT).show();
            }
        }

        //Repeat
        if (id == R.id.action_repetition) {
            MenuItem menuItem = menu.findItem(R.id.action_repetition);
            if (repeat) {
                repeat = false;
                menuItem.setTitle(getString(R.string.action_repetition));
                Toast.makeText(this,getString(R.string.toast_repetition_stop_fait),Toast.LENGTH_SHORT).show();
            } else {
                repeat = true;
                menuItem.setTitle(getString(R.string.action_repetition_stop));
                Toast.makeText(this,getString(R.string.toast_repetition_fait),Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Only the ad is paused; playback continues while the activity is in the background.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Changement des titres une fois la lecture est ok
        if (mediaPlayer != null) {
            try {
                // Also called directly from startPlayback's resume path and onStopTrackingTouch,
                // so it may restart an already prepared player. If start fails with
                // IllegalStateException, onError resets everything and the display is not updated.
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                onError(mediaPlayer, -1, -1);
                return;
            }
            TextView totalTimeTV = (TextView) findViewById(R.id.totalTime);
            showStatus(getString(R.string.lecture));
            totalTimeTV.setText(formatTime(this.mediaPlayer.getDuration()));
            seekBar.setEnabled(true);
            pauseButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
            resumePosition = 0;
            // The seek bar range becomes the duration in milliseconds, then updateProgress starts
            // the one-second ticks.
            seekBar.setMax(this.mediaPlayer.getDuration());
            updateProgress();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; updateProgress sets progress with fromUser false, so ticks never
        // seek the player to itself.
        if (fromUser) {
            currentTimeText.setText(formatTime(progress));
            mediaPlayer.seekTo(progress);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // With no player the maximum is set to 0, pinning the thumb at 0. A playing player is
        // paused and its position saved; paused = false marks this pause as caused by the drag.
        if (mediaPlayer == null) {
            this.seekBar.setMax(0);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resumePosition = mediaPlayer.getCurrentPosition();
            paused = false;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A drag-caused pause restarts through onPrepared from the position onProgressChanged
        // seeked to; after a Pause button press the player stays paused and the new position is
        // saved so Play resumes there.
        if (mediaPlayer == null) {
            this.seekBar.setMax(0);
        } else if (!paused) {
            onPrepared(mediaPlayer);
        } else {
            resumePosition = mediaPlayer.getCurrentPosition();

        }
    }


}
