package com.zenlavik.fnmulticam.fragment.live;

/**
 * Posted to the UI thread by RecordToggleTask; starts the fragment's live stream with its shared
 * listener.
 */
class LiveFragment$LiveFragmentClickListener$RecordToggleTask$PreviewRefreshTask implements Runnable
{
    final LiveFragment$LiveFragmentClickListener$RecordToggleTask task;
    
    LiveFragment$LiveFragmentClickListener$RecordToggleTask$PreviewRefreshTask(final LiveFragment$LiveFragmentClickListener$RecordToggleTask this$1) {
        super();
        this.task = this$1;
    }
    
    @Override
    public void run() {
        this.task.listener.this$0.liveStream.start(this.task.listener.this$0.liveStreamListener);
    }
}
