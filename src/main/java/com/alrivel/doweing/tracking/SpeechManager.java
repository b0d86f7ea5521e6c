/*
 * Wraps Android TextToSpeech as a process-wide singleton. init() creates the engine, and its init
 * callback picks a locale and installs an utterance listener, which sets the state to IDLE or
 * FAIL. speak() and speakAll() queue sentences whose utterance ids are their array indexes, with
 * short "silent" gaps between them. The utterance listener maps engine events back onto the
 * current SpeechCallback on the UI thread, keeping TextQueue's index on the sentence being spoken.
 * Two generation counters make the listener drop engine events after a new callback is set and
 * until playback is restarted. Every state change is broadcast to the StateListeners.
 */
package com.alrivel.doweing.tracking;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.model.MapSettings;
import com.alrivel.doweing.util.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechManager {
    private static final String LOG_TAG = "b";

    private static SpeechManager instance;

    private Locale language;

    public enum State {
        NONE, FAIL, START, SPEAKING, IDLE
    }

    public enum Mode {
        NORMAL, SPEED_CAM, CHECK_IN, AUDIO_GUIDE
    }

    private State state = State.NONE;
    private Mode mode = Mode.NORMAL;
    private TextToSpeech tts;
    private Context context;
    private SpeechCallback callback;
    private ArrayList<StateListener> listeners = new ArrayList<>();
    private boolean rateChangePending = false;
    /**
     * Raised by each setCallback(); speak and speakAll copy it into startGeneration. The two
     * differ after a callback swap until the next playback starts, and while they differ the
     * engine events are ignored.
     */
    private int callbackGeneration = 0;
    private int startGeneration = 0;
    private final TextQueue queue = new TextQueue();

    private SpeechManager() {
    }

    private void setState(Mode newMode, State newState) {
        this.mode = newMode;
        this.state = newState;
        for (StateListener listener : listeners) {
            listener.onStateChanged(mode, state);
        }
    }

    /**
     * Splits text on sentence and clause punctuation, using full-width marks for a Taiwan locale
     * and ASCII marks otherwise. For example, "Hi. Go!" gives ["Hi", " Go"]: String.split drops
     * trailing empty strings, but spaces are kept. Null or empty input returns null, not an empty
     * array.
     */
    public static String[] splitSentences(Context context, String strIn) {
        if (strIn == null || strIn.isEmpty()) {
            return null;
        }
        String result;
        String sep = "\\.|,|;|\\?|!|~";

        Locale lang = CommonUtils.getLocale(context);
        if(lang.getLanguage().equals(Locale.TAIWAN.getLanguage()) && lang.getCountry().equals(Locale.TAIWAN.getCountry())){
            sep = "。|，|；|？|！|～";
        }
        result = strIn;
        return result.split(sep);
    }

    /**
     * The sentences last handed to the engine and the index the engine reported last; size() is 0
     * when nothing is loaded.
     */
    private class TextQueue {
        private int index = 0;
        private String[] items = null;

        public void clear() {
            this.items = null;
            this.index = 0;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setItems(String[] items) {
            this.items = items;
        }

        public int size() {
            return items != null ? items.length : 0;
        }

        public int getIndex() {
            return index;
        }

        public String[] getItems() {
            return items;
        }
    }

    public interface SpeechCallback {
        void onStart(int index);

        void onProgress(int index);

        void onComplete(int index);

        void onError(int index);
    }

    public interface StateListener {
        void onStateChanged(Mode mode, State state);
    }

    /**
     * The state leaves NONE only when the engine's init callback reports a result, so calls made
     * before that, or after release(), do nothing.
     */
    private boolean isReady() {
        return this.tts != null && state != SpeechManager.State.NONE && state != SpeechManager.State.FAIL;
    }

    public static SpeechManager getInstance() {
        synchronized (SpeechManager.class) {
            if (instance == null) {
                instance = new SpeechManager();
            }
        }
        return instance;
    }

    /**
     * After a successful init, the language is applied before the progress listener is attached.
     * The tts null check covers a release() that happened while init was pending.
     */
    private class InitListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                Log.d(LOG_TAG, "onInit: TTS initialize success");
                registerLocales();
                applyLanguage();
                if (tts != null) {
                    tts.setOnUtteranceProgressListener(new UtteranceListener());
                }
            } else {
                Log.e(LOG_TAG, "onInit: TTS initialize fail");
                setState(mode, State.FAIL);
            }
        }

    }

    /**
     * Fills the shared MapSettings.locales map; running it again overwrites the same five keys.
     */
    private void registerLocales() {
        MapSettings.locales.put("ENGLISH", Locale.ENGLISH);
        MapSettings.locales.put("CHINESE", Locale.CHINESE);
        MapSettings.locales.put("GERMAN", Locale.GERMAN);
        MapSettings.locales.put("FRENCH", Locale.FRENCH);
        MapSettings.locales.put("TAIWAN", Locale.TAIWAN);
    }

    /**
     * Uses TAIWAN when the device locale matches both the language and the country of
     * Locale.TAIWAN, and ENGLISH otherwise, with rate and pitch taken from MapSettings. Only
     * LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE count as success. Failure sets FAIL and a null
     * language, which makes isReady false and silences every utterance callback.
     */
    private void applyLanguage() {
        if (tts == null) {
            return;
        }

        int result;
        String language;
        Locale lang = CommonUtils.getLocale(context);
        if(lang.getLanguage().equals(Locale.TAIWAN.getLanguage()) && lang.getCountry().equals(Locale.TAIWAN.getCountry())){
            language = "TAIWAN";
        } else {
            language = "ENGLISH";
        }

        result = tts.setLanguage(MapSettings.locales.get(language));
        tts.setSpeechRate(MapSettings.scale);
        tts.setPitch(MapSettings.textScale);
        Log.d(LOG_TAG, "Choose a language: " + language + "--" + MapSettings.locales.get(language));
        if (result != android.speech.tts.TextToSpeech.LANG_AVAILABLE && result != android.speech.tts.TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            setState(mode, State.FAIL);
            this.language = null;
            Log.d(LOG_TAG, "Language setting parameter failed: " + language);
        } else {
            setState(mode, State.IDLE);
            this.language = MapSettings.locales.get(language);
            Log.d(LOG_TAG, "Language setting parameter succeeded: " + language);
        }
        Log.d(LOG_TAG, "Current voice speed: " + MapSettings.scale + ", max value(2.0)");
        Log.d(LOG_TAG, "Current voice pitch：" + MapSettings.textScale + ", max value(2.0)");
    }

    /**
     * Rates outside 0.5 to 2.0 only raise a dialog built on the stored context, and MapSettings is
     * left unchanged.
     */
    public void setSpeechRate(float scale) {
        if (!isReady()) {
            return;
        }
        if (scale > 2 || scale < 0.5) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setMessage("Valid values range from 0.5 to 2.0");
            builder.show();
        } else {
            MapSettings.scale = scale;
            if (tts.isSpeaking()) {
                //Restart from the next sentence so the new rate takes effect
                rateChangePending = true;
            }
            if(tts != null) {
                tts.setSpeechRate(MapSettings.scale);
            }
        }
    }

    public void init(Context context) {
        this.context = context;
        this.tts = new TextToSpeech(context, new InitListener());
    }

    /**
     * Runs on the engine's thread; callbacks to the client are posted to the UI thread.
     */
    private class UtteranceListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            if(startGeneration != callbackGeneration){
                return;
            }
            if(language != null && !utteranceId.equals("silent")) {
                Log.d(LOG_TAG, "onStart: TTS speech start");
                // Sentence ids are array indexes, so parsing them gives the position in the queue.
                final int index = Integer.parseInt(utteranceId);
                queue.setIndex(index);
                if (callback != null) {
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onStart fires only for sentence 0, so playback that starts at a
                            // later index never triggers it.
                            if (index == 0) {
                                callback.onStart(index);
                            }
                            setState(mode, State.SPEAKING);
                            callback.onProgress(index);
                        }
                    });
                }
            }
        }

        @Override
        public void onDone(String utteranceId) {
            if(startGeneration != callbackGeneration){
                return;
            }
            if(language != null && !utteranceId.equals("silent")) {
                Log.d(LOG_TAG, "onDone: TTS speech done");
                final int index = Integer.parseInt(utteranceId);
                // Reaching the last sentence completes playback and rewinds the index to 0. A
                // pending rate change instead stops after the current sentence and, 100 ms later,
                // replays from the next one: with 5 sentences and sentence 1 just done, playNext()
                // restarts at 2.
                if (index == queue.size() - 1) {
                    if (callback != null) {
                        MyApplication.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setState(mode, State.IDLE);
                                callback.onComplete(index);
                            }
                        });
                    }
                    queue.setIndex(0);
                    rateChangePending = false; //reset it after the final playback is completed.
                } else if (rateChangePending) {
                    rateChangePending = false;
                    pause();
                    MyApplication.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playNext();
                        }
                    }, 100);
                }
            }
        }

        @Override
        public void onError(String utteranceId) {
            if(startGeneration != callbackGeneration){
                return;
            }
            if(language != null && !utteranceId.equals("silent")) {
                Log.d(LOG_TAG, "onError: TTS speech error");
                setState(mode, State.IDLE);
                final int index = Integer.parseInt(utteranceId);
                if (callback != null) {
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(index);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false, rather than asking the engine, whenever the engine is not ready.
     */
    public boolean isSpeaking() {
        if(!isReady()) {
            return false;
        }
        return tts.isSpeaking();
    }

    /**
     * Swapping the callback also raises the generation, which stops events from the older playback
     * from reaching the new callback.
     */
    public void setCallback(SpeechCallback callback) {
        callbackGeneration++;
        this.callback = callback;
    }

    /**
     * Restarts from startIndex over the loaded sentences; an index out of range, or an empty
     * queue, does nothing.
     */
    public void playAt(int startIndex) {
        String[] items = queue.getItems();
        int length = queue.size();
        if(!isReady()) {
            return;
        }
        if (items != null && startIndex >= 0 && startIndex < length) {
            queue.setIndex(startIndex);
            speakAll(mode, items, queue.getIndex());
        }
    }

    /**
     * Advances one sentence past the reported index and speaks from there to the end. At the last
     * sentence it does nothing, so with 5 sentences an index of 4 stops.
     */
    public void playNext() {
        String[] items = queue.getItems();
        int startIndex = queue.getIndex();
        int length = queue.size() - 1;
        if(!isReady()) {
            return;
        }
        if (items != null && startIndex < length) {
            startIndex++;
            queue.setIndex(startIndex);
            speakAll(mode, items, queue.getIndex());
        }
    }

    /**
     * Detaches and shuts down the engine and sets the state to NONE; init() must be called again
     * before anything can be spoken.
     */
    public void release() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts.setOnUtteranceProgressListener(null);
        }
        tts = null;
        setState(mode, State.NONE);
    }

    /**
     * stop() drops everything queued in the engine, but TextQueue keeps its index, so playAt or
     * playNext can resume.
     */
    public void pause() {
        if(!isReady()) {
            return;
        }
        if(isSpeaking()) {
            tts.stop();
            setState(mode, State.IDLE);
        }
    }

    /**
     * QUEUE_FLUSH replaces any playback in progress.
     */
    public boolean speak(Mode mode, String text) {
        if (!isReady()) {
            return false;
        }
        if (text == null || text.isEmpty()) {
            return false;
        }
        // A single utterance with id "0" on a one-item queue reports start through onStart and
        // completion at index 0.
        startGeneration = callbackGeneration;
        setState(mode, State.START);
        queue.clear();
        queue.setItems(new String[]{text});
        tts.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "0");
        Log.d(LOG_TAG, "Speech text: " + text);
        return true;
    }

    public boolean speakAll(Mode mode, String[] text, int startIndex) {
        if (!isReady()) {
            return false;
        }
        if (text == null || text.length == 0) {
            return false;
        }
        startGeneration = callbackGeneration;
        setState(mode, State.START);
        queue.clear();
        queue.setItems(text);
        // An invalid start index falls back to 0 instead of failing.
        if(startIndex < 0 || startIndex >= text.length) {
            startIndex = 0;
        }
        for (int i = startIndex; i < text.length; i++) {
            // The first sentence flushes earlier playback and the rest are appended behind it.
            int playMode = (i == startIndex)? android.speech.tts.TextToSpeech.QUEUE_FLUSH: android.speech.tts.TextToSpeech.QUEUE_ADD;
            tts.speak(text[i], playMode, null, String.valueOf(i));
            // The pause shrinks as the rate grows: 50 / scale ms, so 25 ms at 2.0 and 100 ms at
            // 0.5, truncated to a long.
            tts.playSilentUtterance((long)(50f * (1f / MapSettings.scale)), android.speech.tts.TextToSpeech.QUEUE_ADD, "silent");
            Log.d(LOG_TAG, "Speech multi-text[" + i + "]: " + text[i]);
        }
        return true;
    }

    /**
     * Returns true when the listener is already registered, without adding it a second time.
     */
    public boolean addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            return listeners.add(listener);
        }
        return true;
    }

    public boolean removeStateListener(StateListener listener) {
        return listeners.remove(listener);
    }

}
