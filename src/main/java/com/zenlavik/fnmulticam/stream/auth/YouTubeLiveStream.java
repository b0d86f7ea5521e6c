/*
 * Drives a YouTube live broadcast through its lifecycle with the YouTube Data API: creating a
 * broadcast and its RTMP ingest stream, loading and editing its settings, polling its status,
 * moving it into testing and then live, completing it and deleting it. Each public entry point
 * stores a callback in an inherited listener field and starts one AsyncTask. That task's
 * doInBackground makes the blocking API calls and returns an OperationResult, and its
 * onPostExecute updates the shared state and info fields and reports to that listener. Privacy,
 * resolution and category options are indexes into item lists held by info, so setStatusListener
 * must fill those lists before login or update can apply them. Status polling runs on its own
 * thread, started by setPublic and stopped by release.
 */
package com.zenlavik.fnmulticam.stream.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import app.device.net.Logger;

import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.StreamErrors;
import com.zenlavik.fnmulticam.stream.item.TitleEntry;
import com.zenlavik.fnmulticam.stream.item.TitledItem;
import com.zenlavik.fnmulticam.stream.item.VideoSummary;
import com.zenlavik.fnmulticam.stream.model.BroadcastInfo;
import com.zenlavik.fnmulticam.stream.result.OperationResult;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class YouTubeLiveStream extends LiveStream2 {

    /**
     * Used only in the constructor, to obtain the YouTubeAuthManager instance.
     */
    private Context context;
    /**
     * Supplies the YouTube client for every task and the signed-in check used by the poll loop.
     * getYouTube() is read again at each call, so a task may receive null, which each task turns
     * into the -4 error message.
     */
    private YouTubeAuthManager tokenProvider;
    /**
     * Set by release() to end the running poll loop; the loop clears it again when it exits.
     */
    private boolean stopRequested = false;
    /**
     * Each poll loop keeps the value it started with and stops once release() increments this
     * field, so a loop left over from an earlier setPublic call does not keep running beside a new
     * one. It is volatile because the poll thread reads it while release() writes it from another
     * thread.
     */
    private volatile int pollGeneration = 0;
    /**
     * Prevents a second TestTransitionTask from starting while one is in progress, since the poll
     * loop keeps seeing WAIT_START every three seconds until the broadcast goes live. It is reset
     * only when that task fails, so after one success the loop launches no further transition.
     */
    private boolean streamStarting = false;

    public YouTubeLiveStream(Context context, String broadcastId, String rtmpLink, String streamKey){
        this.context = context;
        this.streamKey = streamKey;
        // A broadcast counts as already created only when both its id and its RTMP link are known;
        // with either one null the stream starts IDLE and login() has to create it.
        state = ((broadcastId == null) || (rtmpLink == null)) ? StreamState.IDLE : StreamState.CREATED;
        info = new BroadcastInfo();
        info.setBroadcastId(broadcastId);
        info.setRtmpLink(rtmpLink);
        tokenProvider = YouTubeAuthManager.getInstance(this.context);
        // Both key lists are filled here, so getFullKeys() and getBasicKeys() have lists to return
        // from construction on.
        initBroadcastKeys();
        initOptionKeys();
    }

    /**
     * These are the option keys read from the params maps of login() and start(). The resolution
     * and degrees keys also appear here, unlike in basicKeys.
     */
    private void initBroadcastKeys(){
        fullKeys = new ArrayList<>();
        fullKeys.add("broadcast_title");
        fullKeys.add("broadcast_description");
        fullKeys.add("broadcast_privacy");
        fullKeys.add("broadcast_category");
        fullKeys.add("broadcast_resolution");
        fullKeys.add("broadcast_degrees");
    }

    /**
     * Returns the shared object itself, which the tasks update on the main thread, so a caller
     * holding it sees later changes.
     */
    @Override
    public BroadcastInfo getInfo(){
        return info;
    }


    @Override
    public void login(Fragment fragment, HashMap<String, Object> params, StreamCallback listener){
        // CreateTask reads completionListener in both onPreExecute and onPostExecute, so a second
        // login before the first finishes also redirects the first task's remaining callbacks.
        this.completionListener = listener;
        // The params map is passed unchanged into the task and returned in its result, so
        // onPostExecute copies the same values into info. A null client is passed through and
        // reported back as sign-in required.
        new CreateTask().execute(tokenProvider.getYouTube(), params);
    }

    @Override
    public void setStatusListener(StreamStatusListener listener){
        // get privacy list and resolution list
        this.statusListener = listener;
        // List positions are the values of the broadcast_privacy option: 0 is public, 1 private
        // and 2 unlisted, matching the switch in LoadOptionsTask. CreateTask and UpdateTask skip
        // the privacy option while this list is null, so this method has to run before login() or
        // update() for privacy to take effect.
        ArrayList<TitledItem> privacyItems = new ArrayList<>();
        privacyItems.add(new TitledItem("public"));
        privacyItems.add(new TitledItem("private"));
        privacyItems.add(new TitledItem("unlisted"));
        // Positions give the broadcast_resolution index, from 0 for 1080p down to 4 for 240p, the
        // same order LoadOptionsTask uses to map the stream's resolution back. For example, an
        // index of 1 sends the cdn format 720p when the stream is created.
        ArrayList<TitleEntry> resolutionItems = new ArrayList<>();
        resolutionItems.add(new TitleEntry("1080p"));
        resolutionItems.add(new TitleEntry("720p"));
        resolutionItems.add(new TitleEntry("480p"));
        resolutionItems.add(new TitleEntry("360p"));
        resolutionItems.add(new TitleEntry("240p"));
        // Both lists are set synchronously, before the task runs, so they exist even if loading
        // the categories fails.
        info.setPrivacyItems(privacyItems);
        info.setResolutionItems(resolutionItems);
        // The categories come from the server and are filled in by LoadOptionsTask; with a null
        // broadcast id only the category list is fetched.
        new LoadOptionsTask().execute(tokenProvider.getYouTube(), info.getBroadcastId());
    }

    @Override
    public void setStopListener(StreamCallback listener){
        // Setting the stop listener also starts ending the broadcast: CompleteTask transitions it
        // to complete and waits for that status.
        this.stopListener = listener;
        new CompleteTask().execute(tokenProvider.getYouTube(), info.getBroadcastId());
    }

    @Override
    public void setListener(StreamCallback listener){
        // Setting this listener at once deletes, on the server, the broadcast named by info.
        this.cancelListener = listener;
        new DeleteTask().execute(tokenProvider.getYouTube(), info.getBroadcastId());
    }

    @Override
    public void setEventListener(StreamEventListener eventListener){
        this.eventListener = eventListener;
    }

    @Override
    public void update(HashMap<String, Object> params, StreamCallback listener){
        // UpdateTask reads this field for both its start callback and its result callbacks.
        this.listener = listener;
        new UpdateTask().execute(tokenProvider.getYouTube(), info.getBroadcastId(), params);
    }

    @Override
    public void setPublic(boolean publish){
        // The flag becomes autoTest for the poll loop. When it is true, the loop starts the
        // testing and live transitions once the broadcast is waiting to start; when it is false,
        // the loop only tracks the status.
        pollStatus(publish);
    }

    @Override
    public ArrayList<String> getFullKeys(){
        return fullKeys;
    }

    /**
     * Starts a thread that launches a StatusTask every three seconds while signed in with a
     * broadcast id, so that state follows the server. The pollGeneration snapshot taken here lets
     * release() end this loop even if a newer loop has already cleared stopRequested.
     */
    protected void pollStatus(final boolean autoTest){
        final int generation = pollGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested && generation == pollGeneration){
                    try {
                        if (tokenProvider.isSignedIn() && (tokenProvider.getYouTube() != null) && (info.getBroadcastId() != null)){
                            new StatusTask().execute(tokenProvider.getYouTube(), info.getBroadcastId());
                            // The state read here comes from a StatusTask launched on an earlier
                            // pass, because the one just started reports later on the main thread.
                            // WAIT_START is what StatusTask reports, for example, for lifecycle
                            // testing with health good.
                            if (autoTest && !streamStarting && (state == StreamState.WAIT_START)) {
                                streamStarting = true;
                                new TestTransitionTask().execute(tokenProvider.getYouTube(), info.getBroadcastId());
                            }
                        }
                        // An InterruptedException here is caught and the loop keeps going, so
                        // interrupting the thread does not stop it. Only release() ends the
                        // loop.
                        Thread.sleep(3000);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                }
                // Clears the flag so a later pollStatus call can start a new loop; release() also
                // ends every loop started before it through pollGeneration.
                if (stopRequested) stopRequested = false;
            }
        }).start();
    }

    @Override
    public StreamState getState(){
        return state;
    }

    @Override
    public String getStreamKey(){
        return streamKey;
    }

    @Override
    public StreamType getType(){
        return StreamType.YOUTUBE_LIVE;
    }

    @Override
    public ArrayList<String> getBasicKeys(){
        return basicKeys;
    }

    @Override
    protected void release(){
        // Bumping the generation ends every loop started so far, and stopRequested ends the loop
        // that is currently sleeping. Neither cancels tasks that are already executing.
        stopRequested = true;
        pollGeneration++;
    }

    /**
     * Activity results are ignored by this stream.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    /**
     * This is a subset of the keys in fullKeys, without resolution and degrees.
     */
    public void initOptionKeys(){
        basicKeys = new ArrayList<>();
        basicKeys.add("broadcast_title");
        basicKeys.add("broadcast_description");
        basicKeys.add("broadcast_privacy");
        basicKeys.add("broadcast_category");
    }

    /**
     * Transitions the broadcast to complete, then blocks its background thread until the server
     * reports the lifecycle status complete, checking every three seconds. Its callbacks go to
     * stopListener.
     */
    private class CompleteTask extends AsyncTask<Object, Integer, OperationResult> {

        @Override
        protected OperationResult doInBackground(Object... params) {
            // The arguments arrive in the order setStopListener passes them: first the client,
            // then the broadcast id.
            YouTube youtube = (YouTube)params[0];
            String id = (String)params[1];
            OperationResult result = null;
            // Without a client no request is made; onPostExecute treats the -4 message as sign-in
            // required.
            if (youtube == null)
                return new OperationResult(false, StreamErrors.getErrorMessage(-4));
            try{
                // The transition response is not used; the loop below checks the outcome by
                // reading the broadcast again.
                youtube.liveBroadcasts().transition("complete", id, Arrays.asList("status")).execute();

                // poll until the broadcast is complete
                boolean ready = false;
                // The loop ends only when the status reads complete or when a request throws,
                // which leaves the try block for the catch clauses below.
                while (!ready){
                    try {
                        YouTube.LiveBroadcasts.List liveList = youtube.liveBroadcasts().list(Arrays.asList("id", "status"));
                        liveList.setId(Arrays.asList(id));
                        LiveBroadcastListResponse liveResponse = liveList.execute();
                        List<LiveBroadcast> broadcastList = liveResponse.getItems();
                        // If the list comes back empty, ready stays false and the loop requests
                        // again after the pause.
                        for (LiveBroadcast broadcast : broadcastList) {
                            if (broadcast.getStatus().getLifeCycleStatus().equals("complete"))
                                ready = true;
                        }
                        // The three-second sleep paces the status requests; an interrupt is
                        // printed and the wait goes on.
                        Thread.sleep(3000);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                }

                result = new OperationResult(true);

            } catch (UnknownHostException exception){
                // UnknownHostException is caught before IOException, its superclass, so an
                // unreachable host gets the -1 message rather than the generic -6 one.
                result = new OperationResult(false, StreamErrors.getErrorMessage(-1));
            } catch (GoogleJsonResponseException googleEx) {
                // Only the first error of the response is kept. Its message becomes the text shown
                // to the listener, and its reason, such as liveBroadcastNotFound, becomes the
                // detail that onPostExecute branches on.
                result = new OperationResult(false, googleEx.getDetails().getErrors().get(0).getMessage(), googleEx.getDetails().getErrors().get(0).getReason());
            } catch (IOException e) {
                e.printStackTrace();
                result = new OperationResult(false, StreamErrors.getErrorMessage(-6));
            }
            return result;
        }

        @Override
        protected void onPostExecute(OperationResult result) {

            // Runs on the main thread. The event listener hears only real state changes, while
            // stopListener is told of every success, even when the state was already COMPLETED.
            if (result.isSuccess()) {
                if (state != StreamState.COMPLETED){
                    state = StreamState.COMPLETED;
                    if (eventListener != null)
                        eventListener.onStateChanged(YouTubeLiveStream.this);
                }
                if (stopListener != null)
                    stopListener.onSuccess(YouTubeLiveStream.this);
            } else {
                // Failures fall into three cases. The -4 message means there was no client and
                // goes to onSignInRequired. A reason of missingRequiredParameter or
                // liveBroadcastNotFound means the broadcast is gone, so state becomes DELETED and
                // onNotFound is called. Anything else goes to onFailure. The other tasks use the
                // same scheme.
                if (!result.getMessage().equals(StreamErrors.getErrorMessage(-4))) {
                    if ((result.getDetail() != null) && (result.getDetail().equals("missingRequiredParameter") || result.getDetail().equals("liveBroadcastNotFound"))){
                        if (state != StreamState.DELETED){
                            state = StreamState.DELETED;
                            if (eventListener != null)
                                eventListener.onStateChanged(YouTubeLiveStream.this);
                        }
                        if (stopListener != null)
                            stopListener.onNotFound(YouTubeLiveStream.this, result.getMessage());
                    } else {
                        if (stopListener != null)
                            stopListener.onFailure(YouTubeLiveStream.this, result.getMessage());
                    }
                } else {
                    if (stopListener != null)
                        stopListener.onSignInRequired(YouTubeLiveStream.this, result.getMessage());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // onStart runs on the main thread before any request is sent.
            if (stopListener != null)
                stopListener.onStart(YouTubeLiveStream.this);
        }
    }

    /**
     * Moves a broadcast through testing to live, starting from the phase the server reports, and
     * reports to startListener. pollStatus launches it only while streamStarting is false.
     */
    private class TestTransitionTask extends AsyncTask<Object, Integer, OperationResult> {

        @Override
        protected OperationResult doInBackground(Object... params) {
            YouTube youtube = (YouTube)params[0];
            String id = (String)params[1];
            OperationResult result = null;
            if (youtube == null)
                return new OperationResult(false, StreamErrors.getErrorMessage(-4));
            try{
                YouTube.LiveBroadcasts.List liveList = youtube.liveBroadcasts().list(Arrays.asList("id", "status"));
                liveList.setId(Arrays.asList(id));
                LiveBroadcastListResponse liveResponse = liveList.execute();
                List<LiveBroadcast> broadcastList = liveResponse.getItems();
                // The three flags record how far the broadcast has already got, so finished steps
                // are skipped. ready alone means the testing transition is still needed, ready
                // with testing leaves only the live transition, and all three mean it is already
                // live.
                boolean testing = false, liveStarting = false, ready = false;
                for (LiveBroadcast broadcast : broadcastList) {
                    // testStarting counts as ready, so a broadcast in that phase is also sent the
                    // testing transition.
                    if (broadcast.getStatus().getLifeCycleStatus().equals("ready") || broadcast.getStatus().getLifeCycleStatus().equals("testStarting")){
                        ready = true;
                        testing = false;
                        liveStarting = false;
                        continue;
                    }
                    // liveStarting is treated like testing, so the live transition is sent and the
                    // wait for live follows.
                    if (broadcast.getStatus().getLifeCycleStatus().equals("testing") || broadcast.getStatus().getLifeCycleStatus().equals("liveStarting")){
                        testing = true;
                        ready = true;
                        liveStarting = false;
                        continue;
                    }
                    if (broadcast.getStatus().getLifeCycleStatus().equals("live")){
                        testing = true;
                        ready = true;
                        liveStarting = true;
                    }
                }

                // Example: a lifecycle of ready sets only ready, so both blocks below run in turn,
                // first to testing and then to live. A lifecycle of testing skips this block and
                // runs only the second.
                if (ready && (!testing) && (!liveStarting)){
                    youtube.liveBroadcasts().transition("testing", id, Arrays.asList("status")).execute();
                    // poll until the broadcast is testing
                    while (!testing){
                        try {
                            liveResponse = liveList.execute();
                            broadcastList = liveResponse.getItems();
                            for (LiveBroadcast broadcast : broadcastList) {
                                if (broadcast.getStatus().getLifeCycleStatus().equals("testing"))
                                    testing = true;
                            }
                            Thread.sleep(3000);
                        } catch (InterruptedException exception) {
                            exception.printStackTrace();
                        }
                    }
                }

                // testing is true here either from the first lookup or from the wait above, so a
                // broadcast that has just reached testing goes straight on to the live transition.
                if (ready && testing && !liveStarting){
                    youtube.liveBroadcasts().transition("live", id, Arrays.asList("status")).execute();
                    // This wait ends when the lifecycle reads live, or when a request throws.
                    while (!liveStarting){
                        try {
                            liveResponse = liveList.execute();
                            broadcastList = liveResponse.getItems();
                            for (LiveBroadcast broadcast : broadcastList) {
                                if (broadcast.getStatus().getLifeCycleStatus().equals("live"))
                                    liveStarting = true;
                            }
                            Thread.sleep(3000);
                        } catch (InterruptedException exception) {
                            exception.printStackTrace();
                        }
                    }
                }

                // Reached when the waits finish, or without any transition when the first lookup
                // set no flag.
                result = new OperationResult(true);
            } catch (UnknownHostException exception){
                result = new OperationResult(false, StreamErrors.getErrorMessage(-1));
            } catch (GoogleJsonResponseException googleEx) {
                result = new OperationResult(false, googleEx.getDetails().getErrors().get(0).getMessage(), googleEx.getDetails().getErrors().get(0).getReason());
            } catch (IOException e) {
                e.printStackTrace();
                result = new OperationResult(false, StreamErrors.getErrorMessage(-6));
            }
            return result;
        }

        @Override
        protected void onPostExecute(OperationResult result) {
            // Success sets the local state to STREAMING before the next StatusTask confirms it.
            // streamStarting stays true, which keeps the poll loop from starting another
            // transition.
            if (result.isSuccess()) {
                if (state != StreamState.STREAMING){
                    state = StreamState.STREAMING;
                    if (eventListener != null)
                        eventListener.onStateChanged(YouTubeLiveStream.this);
                }
                if (startListener != null)
                    startListener.onSuccess(YouTubeLiveStream.this);
            } else {
                if (!result.getMessage().equals(StreamErrors.getErrorMessage(-4))) {
                    if ((result.getDetail() != null) && (result.getDetail().equals("missingRequiredParameter") || result.getDetail().equals("liveBroadcastNotFound"))){
                        // Each failure branch clears streamStarting, so the poll loop may try the
                        // transitions again on a later pass while the state is still WAIT_START.
                        streamStarting = false;
                        if (state != StreamState.DELETED){
                            state = StreamState.DELETED;
                            if (eventListener != null)
                                eventListener.onStateChanged(YouTubeLiveStream.this);
                        }
                        if (startListener != null)
                            startListener.onNotFound(YouTubeLiveStream.this, result.getMessage());
                    } else {
                        streamStarting = false;
                        if (startListener != null)
                            startListener.onFailure(YouTubeLiveStream.this, result.getMessage());
                    }
                } else {
                    streamStarting = false;
                    if (startListener != null)
                        startListener.onSignInRequired(YouTubeLiveStream.this, result.getMessage());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (startListener != null)
                startListener.onStart(YouTubeLiveStream.this);
        }

    }

    /**
     * Deletes the broadcast on the server and reports to cancelListener. A not-found reply is
     * handled as the broadcast being gone, and it also sets state to DELETED.
     */
    private class DeleteTask extends AsyncTask<Object, Integer, OperationResult> {

        @Override
        protected OperationResult doInBackground(Object... params) {
            YouTube youtube = (YouTube)params[0];
            String id = (String)params[1];
            OperationResult result = null;
            if (youtube == null)
                return new OperationResult(false, StreamErrors.getErrorMessage(-4));
            try{
                // The id is whatever info held when setListener was called; no part of the
                // response is used.
                youtube.liveBroadcasts().delete(id).execute();
                result = new OperationResult(true);
            } catch (UnknownHostException exception){
                result = new OperationResult(false, StreamErrors.getErrorMessage(-1));
            } catch (GoogleJsonResponseException googleEx) {
                result = new OperationResult(false, googleEx.getDetails().getErrors().get(0).getMessage(), googleEx.getDetails().getErrors().get(0).getReason());
            } catch (IOException e) {
                e.printStackTrace();
                result = new OperationResult(false, StreamErrors.getErrorMessage(-6));
            }
            return result;
        }


        @Override
        protected void onPostExecute(OperationResult result) {
            // Success and not found both leave state at DELETED, but the listener can tell them
            // apart through onSuccess and onNotFound.
            if (result.isSuccess()) {
                if (state != StreamState.DELETED){
                    state = StreamState.DELETED;
                    if (eventListener != null)
                        eventListener.onStateChanged(YouTubeLiveStream.this);
                }
                if (cancelListener != null)
                    cancelListener.onSuccess(YouTubeLiveStream.this);
            } else {
                if (!result.getMessage().equals(StreamErrors.getErrorMessage(-4))) {
                    if ((result.getDetail() != null) && (result.getDetail().equals("missingRequiredParameter") || result.getDetail().equals("liveBroadcastNotFound"))){
                        if (state != StreamState.DELETED){
                            state = StreamState.DELETED;
                            if (eventListener != null)
                                eventListener.onStateChanged(YouTubeLiveStream.this);
                        }
                        if (cancelListener != null)
                            cancelListener.onNotFound(YouTubeLiveStream.this, result.getMessage());
                    } else {
                        if (cancelListener != null)
                            cancelListener.onFailure(YouTubeLiveStream.this, result.getMessage());
                    }
                } else {
                    if (cancelListener != null)
                        cancelListener.onSignInRequired(YouTubeLiveStream.this, result.getMessage());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (cancelListener != null)
                cancelListener.onStart(YouTubeLiveStream.this);
        }

    }

    /**
     * Applies edited options to an existing broadcast in two writes: first the broadcast's
     * snippet, status and content details, then the category on the video with the same id.
     */
    private class UpdateTask extends AsyncTask<Object, Integer, OperationResult> {

        @Override
        protected OperationResult doInBackground(Object... params) {
            // The arguments are positional, as update() passes them: the client, the broadcast id,
            // then the options map.
            YouTube youtube = (YouTube)params[0];
            String id = (String)params[1];
            HashMap<String, Object> extras = (HashMap<String, Object>)params[2];
            OperationResult result = null;
            if (youtube == null)
                return new OperationResult(false, StreamErrors.getErrorMessage(-4));
            try{
                // get broadcast object
                YouTube.LiveBroadcasts.List liveList = youtube.liveBroadcasts().list(Arrays.asList("status", "snippet", "contentDetails"));
                liveList.setId(Arrays.asList(id));
                LiveBroadcastListResponse response = liveList.execute();
                List<LiveBroadcast> broadcastList = response.getItems();
                LiveBroadcast broadcast = null;
                // The request asks for one id, so one item is expected; if several came back, the
                // last would be used.
                for (LiveBroadcast item : broadcastList) {
                    broadcast = item;
                }
                // Only keys with non-null values are applied, so a partial map changes just those
                // fields. Privacy is an index into info's privacy items (2 becomes unlisted) and
                // is skipped while those items are not loaded. Degrees true selects the 360
                // projection and false selects rectangular.
                if (extras.get("broadcast_title") != null)
                    broadcast.getSnippet().setTitle((String)extras.get("broadcast_title"));
                if (extras.get("broadcast_description") != null)
                    broadcast.getSnippet().setDescription((String)extras.get("broadcast_description"));
                if ((extras.get("broadcast_privacy") != null) && (getInfo().getPrivacyItems() != null))
                    broadcast.getStatus().setPrivacyStatus(getInfo().getPrivacyItems().get((Integer)extras.get("broadcast_privacy")).getTitle());
                if (extras.get("broadcast_degrees") != null)
                    broadcast.getContentDetails().setProjection((Boolean)extras.get("broadcast_degrees")?"360":"rectangular");
                // The parts named here are the three read above, so the written broadcast carries
                // the edited fields together with the unchanged ones.
                youtube.liveBroadcasts().update(Arrays.asList("status", "snippet", "contentDetails"), broadcast).execute();

                // get video object
                YouTube.Videos.List videoList = youtube.videos().list(Arrays.asList("snippet"));
                videoList.setId(Arrays.asList(id));
                VideoListResponse vResponse = videoList.execute();
                List<Video> videoObj = vResponse.getItems();
                Video videoResponse = null;
                for (Video video : videoObj)
                    videoResponse = video;
                // broadcast_category is an index into info's category list, and the id of that
                // entry is sent as a string. With no key or no list the category stays as it was,
                // although the video snippet is still written back.
                if ((extras.get("broadcast_category") != null) && (getInfo().getCategoryItems() != null))
                    videoResponse.getSnippet().setCategoryId(String.valueOf(getInfo().getCategoryItems().get((Integer)extras.get("broadcast_category")).getId()));
                youtube.videos().update(Arrays.asList("snippet"), videoResponse).execute();

                result = new OperationResult(true);
                // The original map travels in the result so that onPostExecute can copy the
                // applied values into info on the main thread.
                result.setExtras(extras);
            } catch (UnknownHostException exception){
                result = new OperationResult(false, StreamErrors.getErrorMessage(-1));
            } catch (GoogleJsonResponseException googleEx) {
                result = new OperationResult(false, googleEx.getDetails().getErrors().get(0).getMessage(), googleEx.getDetails().getErrors().get(0).getReason());
            } catch (IOException e) {
                e.printStackTrace();
                result = new OperationResult(false, StreamErrors.getErrorMessage(-6));
            }
            return result;
        }

        @Override
        protected void onPostExecute(OperationResult result) {
            if (result.isSuccess()) {
                // Values are stored in info as given: indexes for privacy, category and
                // resolution, and a Boolean for degrees. broadcast_resolution is copied too,
                // though no request in this task sends it.
                if (result.getExtras().get("broadcast_title") != null)
                    info.setTitle((String)result.getExtras().get("broadcast_title"));
                if (result.getExtras().get("broadcast_description") != null)
                    info.setDescription((String)result.getExtras().get("broadcast_description"));
                if (result.getExtras().get("broadcast_privacy") != null)
                    info.setPrivacy((Integer)result.getExtras().get("broadcast_privacy"));
                if (result.getExtras().get("broadcast_category") != null)
                    info.setCategory((Integer)result.getExtras().get("broadcast_category"));
                if (result.getExtras().get("broadcast_resolution") != null)
                    info.setResolution((Integer)result.getExtras().get("broadcast_resolution"));
                if (result.getExtras().get("broadcast_degrees") != null)
                    info.setDegrees((Boolean)result.getExtras().get("broadcast_degrees"));
                if (listener != null)
                    listener.onSuccess(YouTubeLiveStream.this);
            } else {
                if (!result.getMessage().equals(StreamErrors.getErrorMessage(-4))) {
                    if ((result.getDetail() != null) && (result.getDetail().equals("missingRequiredParameter") || result.getDetail().equals("liveBroadcastNotFound"))){
                        if (state != StreamState.DELETED){
                            state = StreamState.DELETED;
                            if (eventListener != null)
                                eventListener.onStateChanged(YouTubeLiveStream.this);
                        }
                        if (listener != null)
                            listener.onNotFound(YouTubeLiveStream.this, result.getMessage());
                    } else {
                        if (listener != null)
                            listener.onFailure(YouTubeLiveStream.this, result.getMessage());
                    }
                } else {
                    if (listener != null)
                        listener.onSignInRequired(YouTubeLiveStream.this, result.getMessage());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (listener != null)
                listener.onStart(YouTubeLiveStream.this);
        }

    }

    /**
     * Reads the broadcast lifecycle and the health of its bound stream, folds them into one
     * StreamState, and hands that state to onPostExecute through the result's callback field. It
     * reports only to eventListener.
     */
    private class StatusTask extends AsyncTask<Object, Integer, OperationResult> {

        @Override
        protected OperationResult doInBackground(Object... params) {
            YouTube youtube = (YouTube)params[0];
            String id = (String)params[1];
            OperationResult result = null;
            if (youtube == null)
                return new OperationResult(false, StreamErrors.getErrorMessage(-4));
            try{
                YouTube.LiveBroadcasts.List liveList = youtube.liveBroadcasts().list(Arrays.asList("id", "status", "snippet", "contentDetails"));
                liveList.setId(Arrays.asList(id));
                LiveBroadcastListResponse liveResponse = liveList.execute();
                List<LiveBroadcast> broadcastList = liveResponse.getItems();
                // With one requested id, the loop keeps the values of that single item, or leaves
                // both null when the broadcast list is empty.
                String lifeCycleStatus = null, streamId = null;
                for (LiveBroadcast broadcast : broadcastList) {
                    lifeCycleStatus = broadcast.getStatus().getLifeCycleStatus();
                    streamId = broadcast.getContentDetails().getBoundStreamId();
                }

                // A second request is needed because the health status belongs to the bound live
                // stream, not to the broadcast.
                YouTube.LiveStreams.List streamList = youtube.liveStreams().list(Arrays.asList("status"));
                streamList.setId(Arrays.asList(streamId));
                LiveStreamListResponse streamResponse = streamList.execute();
                List<LiveStream> streamObj = streamResponse.getItems();
                String streamingStatus = null;
                for (LiveStream stream : streamObj){
                    streamingStatus = stream.getStatus().getHealthStatus().getStatus();
                }

                // This local StreamState shadows the outer state field; the field itself changes
                // only in onPostExecute on the main thread.
                StreamState state = null;
                if (lifeCycleStatus != null){
                    Logger.debug("FNYouTubeLiveStream",  "lifeCycleStatus : "+lifeCycleStatus);
                    Logger.debug("FNYouTubeLiveStream",  "streamingStatus : "+streamingStatus);
                    // Checked in order: ready, testStarting, testing or liveStarting with health
                    // noData gives CREATED; live gives STREAMING; complete gives COMPLETED; every
                    // other combination gives WAIT_START. For example, testing with health good
                    // gives WAIT_START, which is the state pollStatus waits for before it starts
                    // TestTransitionTask.
                    state = (lifeCycleStatus.equals("ready") || lifeCycleStatus.equals("testStarting") || lifeCycleStatus.equals("testing") || lifeCycleStatus.equals("liveStarting")) && (streamingStatus.equals("noData")) ? StreamState.CREATED : (lifeCycleStatus.equals("live") ? StreamState.STREAMING : (lifeCycleStatus.equals("complete") ? StreamState.COMPLETED : StreamState.WAIT_START));
                }
                result = new OperationResult(true);
                result.setCallback(state);
            } catch (UnknownHostException exception){
                result = new OperationResult(false, StreamErrors.getErrorMessage(-1));
            } catch (GoogleJsonResponseException googleEx) {
                result = new OperationResult(false, googleEx.getDetails().getErrors().get(0).getMessage(), googleEx.getDetails().getErrors().get(0).getReason());
            } catch (IOException e) {
                e.printStackTrace();
                result = new OperationResult(false, StreamErrors.getErrorMessage(-6));
            }
            return result;
        }

        @Override
        protected void onPostExecute(OperationResult result) {
            if (result.isSuccess()) {
                // The event listener fires only when the computed state differs from the current
                // one, so identical polls every three seconds stay silent. A null state, from an
                // empty broadcast list, is stored like any other change.
                if (state != result.getCallback()) {
                    state = result.getCallback();
                    if (eventListener != null)
                        eventListener.onStateChanged(YouTubeLiveStream.this);
                }
            } else {
                // A failed poll leaves state as it is unless the broadcast is reported missing.
                if (!result.getMessage().equals(StreamErrors.getErrorMessage(-4))) {
                    if ((result.getDetail() != null) && (result.getDetail().equals("missingRequiredParameter") || result.getDetail().equals("liveBroadcastNotFound"))){
                        if (state != StreamState.DELETED){
                            state = StreamState.DELETED;
                            if (eventListener != null)
                                eventListener.onStateChanged(YouTubeLiveStream.this);
                        }
                        if (eventListener != null)
                            eventListener.onNotFound(YouTubeLiveStream.this, result.getMessage());
                    } else {
                        if (eventListener != null)
                            eventListener.onFailure(YouTubeLiveStream.this, result.getMessage());
                    }
                } else {
                    if (eventListener != null)
                        eventListener.onSignInRequired(YouTubeLiveStream.this, result.getMessage());
                }
            }
        }

    }

    /**
     * Creates a broadcast and an RTMP ingest stream, binds them, sets the category when one is
     * given, and returns the broadcast id and the ingest link for onPostExecute to store in info.
     */
    private class CreateTask extends AsyncTask<Object, Integer, OperationResult> {

        @Override
        protected OperationResult doInBackground(Object... params) {
            // The arguments are the client and the options map, in the order login() passes them.
            YouTube youtube = (YouTube)params[0];
            HashMap<String, Object> extras = (HashMap<String, Object>)params[1];
            OperationResult result = null;
            if (youtube == null)
                return new OperationResult(false, StreamErrors.getErrorMessage(-4));
            try{
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                // The scheduled start is five seconds after now: if currentTimeMillis returns
                // 1000000, the start is 1005000.
                long startTimeMillis = System.currentTimeMillis() + (5 * 1000);
                Date date = new Date();
                date.setTime(startTimeMillis);

                // Title and description are optional; fields left unset are left out of the
                // request.
                LiveBroadcastSnippet broadcast = new LiveBroadcastSnippet();
                if (extras.get("broadcast_title") != null)
                    broadcast.setTitle((String)extras.get("broadcast_title"));
                if (extras.get("broadcast_description") != null)
                    broadcast.setDescription((String)extras.get("broadcast_description"));
                broadcast.setScheduledStartTime(new DateTime(date));

                LiveBroadcastStatus status = new LiveBroadcastStatus();
                // Privacy is resolved from its index through info's privacy items, so 0 sends
                // public. Without the key or a loaded list, the status object is sent empty.
                if ((extras.get("broadcast_privacy") != null) && (getInfo().getPrivacyItems() != null))
                    status.setPrivacyStatus(getInfo().getPrivacyItems().get((Integer)extras.get("broadcast_privacy")).getTitle());

                LiveBroadcast broadcastInsert = new LiveBroadcast();
                broadcastInsert.setKind("youtube#liveBroadcast");
                broadcastInsert.setSnippet(broadcast);
                // Content details are attached only when broadcast_degrees is present, and select
                // the 360 or the rectangular projection.
                if (extras.get("broadcast_degrees") != null){
                    LiveBroadcastContentDetails details = new LiveBroadcastContentDetails();
                    details.setProjection((Boolean)extras.get("broadcast_degrees")?"360":"rectangular");
                    broadcastInsert.setContentDetails(details);
                }

                broadcastInsert.setStatus(status);
                YouTube.LiveBroadcasts.Insert liveBroadcastInsert = youtube.liveBroadcasts().insert(Arrays.asList("snippet", "status", "contentDetails"), broadcastInsert);
                // The insert returns the created broadcast, whose id the bind below needs.
                LiveBroadcast returnedBroadcast = liveBroadcastInsert.execute();

                LiveStreamSnippet stream = new LiveStreamSnippet();
                if (extras.get("broadcast_title") != null)
                    stream.setTitle((String)extras.get("broadcast_title"));
                if (extras.get("broadcast_description") != null)
                    stream.setDescription((String)extras.get("broadcast_description"));
                // The ingestion type is fixed to rtmp. The format comes from the resolution index,
                // for example 0 gives 1080p, and is left unset without the key or the list.
                CdnSettings cdnSettings = new CdnSettings();
                if ((extras.get("broadcast_resolution") != null) && (getInfo().getResolutionItems() != null))
                    cdnSettings.setFormat(getInfo().getResolutionItems().get((Integer)extras.get("broadcast_resolution")).getTitle());
                cdnSettings.setIngestionType("rtmp");

                LiveStream streamInsert = new LiveStream();
                streamInsert.setKind("youtube#liveBroadcast");
                streamInsert.setSnippet(stream);
                streamInsert.setCdn(cdnSettings);

                YouTube.LiveStreams.Insert liveStreamInsert = youtube.liveStreams().insert(Arrays.asList("snippet", "cdn"), streamInsert);
                LiveStream returnedStream = liveStreamInsert.execute();

                // Binding attaches the new stream to the new broadcast; that bound stream id is
                // what StatusTask and LoadOptionsTask later use to find the stream.
                YouTube.LiveBroadcasts.Bind liveBroadcastBind = youtube.liveBroadcasts().bind(returnedBroadcast.getId(), Arrays.asList("id", "contentDetails"));
                liveBroadcastBind.setStreamId(returnedStream.getId());

                LiveBroadcast returnedBindBroadcast = liveBroadcastBind.execute();

                String id = returnedBindBroadcast.getId();
                // The ingestion address and the stream name are joined with a slash into the
                // single RTMP link that info keeps.
                String rtmpLink = returnedStream.getCdn().getIngestionInfo().getIngestionAddress()+"/"+returnedStream.getCdn().getIngestionInfo().getStreamName();

                // update category id
                if ((extras.get("broadcast_category") != null) && (getInfo().getCategoryItems() != null)){
                    VideoSnippet videoSnippet = new VideoSnippet();
                    if (extras.get("broadcast_title") != null)
                        videoSnippet.setTitle((String)extras.get("broadcast_title"));
                    if (extras.get("broadcast_description") != null)
                        videoSnippet.setDescription((String)extras.get("broadcast_description"));
                    videoSnippet.setCategoryId(String.valueOf(getInfo().getCategoryItems().get((Integer)extras.get("broadcast_category")).getId()));
                    Video videoInsert = new Video();
                    videoInsert.setSnippet(videoSnippet);
                    videoInsert.setId(id);
                    videoInsert.setKind("youtube#video");
                    youtube.videos().update(Arrays.asList("snippet", "status", "recordingDetails"), videoInsert).execute();
                }

                // The id travels in the action field and the link in the url field of the result,
                // alongside the original options map.
                result = new OperationResult(true);
                result.setExtras(extras);
                result.setAction(id);
                result.setUrl(rtmpLink);
            } catch (UnknownHostException exception){
                result = new OperationResult(false, StreamErrors.getErrorMessage(-1));
            } catch (GoogleJsonResponseException googleEx) {
                result = new OperationResult(false, googleEx.getDetails().getErrors().get(0).getMessage(), googleEx.getDetails().getErrors().get(0).getReason());
            } catch (IOException e) {
                e.printStackTrace();
                result = new OperationResult(false, StreamErrors.getErrorMessage(-6));
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            if (completionListener != null)
                completionListener.onStart(YouTubeLiveStream.this);
        }

        @Override
        protected void onPostExecute(OperationResult result) {

            // Runs on the main thread. The new id and link go into info first, then the applied
            // options, and only after that does state move to CREATED and the listeners hear of
            // it.
            if (result.isSuccess()) {
                info.setBroadcastId(result.getAction());
                info.setRtmpLink(result.getUrl());

                if (result.getExtras().get("broadcast_title") != null)
                    info.setTitle((String)result.getExtras().get("broadcast_title"));
                if (result.getExtras().get("broadcast_description") != null)
                    info.setDescription((String)result.getExtras().get("broadcast_description"));
                if (result.getExtras().get("broadcast_privacy") != null)
                    info.setPrivacy((Integer)result.getExtras().get("broadcast_privacy"));
                if (result.getExtras().get("broadcast_category") != null)
                    info.setCategory((Integer)result.getExtras().get("broadcast_category"));
                if (result.getExtras().get("broadcast_resolution") != null)
                    info.setResolution((Integer)result.getExtras().get("broadcast_resolution"));
                if (result.getExtras().get("broadcast_degrees") != null)
                    info.setDegrees((Boolean)result.getExtras().get("broadcast_degrees"));

                if (state != StreamState.CREATED){
                    state = StreamState.CREATED;
                    if (eventListener != null)
                        eventListener.onStateChanged(YouTubeLiveStream.this);
                }

                if (completionListener != null)
                    completionListener.onSuccess(YouTubeLiveStream.this);
            } else {
                if (!result.getMessage().equals(StreamErrors.getErrorMessage(-4))) {
                    if ((result.getDetail() != null) && (result.getDetail().equals("missingRequiredParameter") || result.getDetail().equals("liveBroadcastNotFound"))){
                        if (state != StreamState.DELETED){
                            state = StreamState.DELETED;
                            if (eventListener != null)
                                eventListener.onStateChanged(YouTubeLiveStream.this);
                        }
                        if (completionListener != null)
                            completionListener.onNotFound(YouTubeLiveStream.this, result.getMessage());
                    } else {
                        if (completionListener != null)
                            completionListener.onFailure(YouTubeLiveStream.this, result.getMessage());
                    }
                } else {
                    if (completionListener != null)
                        completionListener.onSignInRequired(YouTubeLiveStream.this, result.getMessage());
                }
            }
        }

    }

    /**
     * Fetches the assignable video categories and, when a broadcast id is given, that broadcast's
     * title, description, privacy, projection, resolution and category. It gathers them into a
     * fresh BroadcastInfo, which onPostExecute copies into the shared one, and reports to
     * statusListener.
     */
    private class LoadOptionsTask extends AsyncTask<Object, Integer, OperationResult> {

        @Override
        protected OperationResult doInBackground(Object... params) {
            YouTube youtube = (YouTube)params[0];
            String id = (String)params[1];
            OperationResult result = null;
            // This local info shadows the field, so the background thread does not write the
            // shared object.
            BroadcastInfo info = new BroadcastInfo();
            if (youtube == null)
                return new OperationResult(false, StreamErrors.getErrorMessage(-4));
            try{
                String locale = Locale.getDefault().getCountry();
                String language = Locale.getDefault().getLanguage();

                YouTube.VideoCategories.List videoCategories = youtube.videoCategories().list(Arrays.asList("snippet"));
                // The display language is zh_TW when the device country is TW, and the device
                // language otherwise. The region code is the country, so the category list follows
                // the device locale.
                videoCategories.setHl(locale.equals("TW")?"zh_TW":language);
                videoCategories.setRegionCode(locale);
                VideoCategoryListResponse videoCategoryResponse = videoCategories.execute();
                ArrayList<VideoSummary> items = new ArrayList<>();
                // Only assignable categories are kept, each as its numeric id and title. The
                // position in this list is the broadcast_category index that CreateTask and
                // UpdateTask use.
                for (int i = 0, size = videoCategoryResponse.getItems().size(); i < size; ++i){
                    if (videoCategoryResponse.getItems().get(i).getSnippet().getAssignable()){
                        items.add(new VideoSummary(Integer.valueOf(videoCategoryResponse.getItems().get(i).getId()), videoCategoryResponse.getItems().get(i).getSnippet().getTitle()));
                    }
                }
                info.setCategoryItems(items);

                if (id != null){
                    String id_t = null;
                    YouTube.LiveBroadcasts.List liveList = youtube.liveBroadcasts().list(Arrays.asList("id", "status", "snippet", "contentDetails"));
                    liveList.setId(Arrays.asList(id));
                    LiveBroadcastListResponse response = liveList.execute();
                    List<LiveBroadcast> broadcastList = response.getItems();
                    for (LiveBroadcast broadcast : broadcastList) {
                        info.setTitle(broadcast.getSnippet().getTitle());
                        info.setDescription(broadcast.getSnippet().getDescription());

                        // Privacy strings map to the same indexes as the items set in
                        // setStatusListener; any other value leaves the fresh object's default.
                        switch (broadcast.getStatus().getPrivacyStatus()){
                            case "public":
                                info.setPrivacy(0);
                                break;
                            case "private":
                                info.setPrivacy(1);
                                break;
                            case "unlisted":
                                info.setPrivacy(2);
                                break;
                        }
                        // Projection 360 maps to degrees true and rectangular to false; any other
                        // value leaves the default.
                        switch (broadcast.getContentDetails().getProjection()){
                            case "360":
                                info.setDegrees(true);
                                break;
                            case "rectangular":
                                info.setDegrees(false);
                                break;
                        }

                        // The bound stream id is kept for the next request, which reads the
                        // stream's cdn part.
                        id_t = broadcast.getContentDetails().getBoundStreamId();
                    }

                    YouTube.LiveStreams.List streamList = youtube.liveStreams().list(Arrays.asList("cdn"));
                    streamList.setId(Arrays.asList(id_t));
                    LiveStreamListResponse streamResponse = streamList.execute();
                    List<LiveStream> streamObj = streamResponse.getItems();
                    for (LiveStream stream : streamObj) {
                        // Resolutions map back to the positions of the resolution items, 1080p to
                        // 0 through 240p to 4; any other string leaves the field unset.
                        switch (stream.getCdn().getResolution()){
                            case "1080p":
                                info.setResolution(0);
                                break;
                            case "720p":
                                info.setResolution(1);
                                break;
                            case "480p":
                                info.setResolution(2);
                                break;
                            case "360p":
                                info.setResolution(3);
                                break;
                            case "240p":
                                info.setResolution(4);
                                break;
                        }
                    }

                    // Stores the position of the category entry whose id matches the video's
                    // category id. If the match is the third entry, the index is 2; with no match,
                    // the category keeps the fresh object's default.
                    if (info.getCategoryItems() != null){
                        YouTube.Videos.List videoList = youtube.videos().list(Arrays.asList("snippet"));
                        videoList.setId(Arrays.asList(id));
                        VideoListResponse vResponse = videoList.execute();
                        List<Video> videoObj = vResponse.getItems();
                        for (Video video : videoObj){
                            for (int i = 0; i < info.getCategoryItems().size(); ++i){
                                if (video.getSnippet().getCategoryId().equals(String.valueOf(info.getCategoryItems().get(i).getId()))){
                                    info.setCategory(i);
                                    break;
                                }
                            }
                        }
                    }
                }
                result = new OperationResult(true);
                result.setBroadcast(info);
            } catch (UnknownHostException exception){
                result = new OperationResult(false, StreamErrors.getErrorMessage(-1));
            } catch (GoogleJsonResponseException googleEx) {
                result = new OperationResult(false, googleEx.getDetails().getErrors().get(0).getMessage(), googleEx.getDetails().getErrors().get(0).getReason());
            } catch (UserRecoverableAuthIOException exception){
                // This catch has to stay ahead of the IOException one, since
                // UserRecoverableAuthIOException is an IOException. The exception is kept in the
                // result so that onPermissionRequired receives it.
                result = new OperationResult(false, StreamErrors.getErrorMessage(-7), exception);
            } catch (IOException e) {
                e.printStackTrace();
                result = new OperationResult(false, StreamErrors.getErrorMessage(-6));
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            if (statusListener != null)
                statusListener.onStart(YouTubeLiveStream.this);
        }

        @Override
        protected void onPostExecute(OperationResult result) {
            if (result.isSuccess()) {
                // Every field is overwritten from the fetched object, so when no broadcast id was
                // given, every value except the category list comes from a fresh BroadcastInfo.
                info.setCategoryItems(result.getBroadcast().getCategoryItems());
                info.setTitle(result.getBroadcast().getTitle());
                info.setDescription(result.getBroadcast().getDescription());
                info.setPrivacy(result.getBroadcast().getPrivacy());
                info.setResolution(result.getBroadcast().getResolution());
                info.setCategory(result.getBroadcast().getCategory());
                info.setDegrees(result.getBroadcast().isDegrees());
                if (statusListener != null)
                    statusListener.onSuccess(YouTubeLiveStream.this);
            } else {
                if (!result.getMessage().equals(StreamErrors.getErrorMessage(-4))) {
                    if ((result.getDetail() != null) && (result.getDetail().equals("missingRequiredParameter") || result.getDetail().equals("liveBroadcastNotFound"))){
                        if (state != StreamState.DELETED){
                            state = StreamState.DELETED;
                            if (eventListener != null)
                                eventListener.onStateChanged(YouTubeLiveStream.this);
                        }
                        if (statusListener != null)
                            statusListener.onNotFound(YouTubeLiveStream.this, result.getMessage());
                    } else {
                        // The -7 message marks the recoverable authorization case, which goes to
                        // onPermissionRequired with the stored exception instead of to onFailure.
                        if (result.getMessage().equals(StreamErrors.getErrorMessage(-7))){
                            if (statusListener != null)
                                statusListener.onPermissionRequired(result.getError(), result.getMessage());
                        } else {
                            if (statusListener != null)
                                statusListener.onFailure(YouTubeLiveStream.this, result.getMessage());
                        }
                    }
                } else {
                    if (statusListener != null)
                        statusListener.onSignInRequired(YouTubeLiveStream.this, result.getMessage());
                }
            }
        }

    }

}
