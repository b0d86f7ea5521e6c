package com.zenlavik.fnmulticam.fragment.live;

/**
 * Posted to the UI thread by RecordToggleTask after a photo timelapse fails to report success
 * differently; hands the task's camera back to the fragment.
 */
class LiveFragment$LiveFragmentClickListener$RecordToggleTask$CameraResumeTask implements Runnable
{
    final LiveFragment$LiveFragmentClickListener$RecordToggleTask task;
    
    LiveFragment$LiveFragmentClickListener$RecordToggleTask$CameraResumeTask(final LiveFragment$LiveFragmentClickListener$RecordToggleTask this$1) {
        super();
        this.task = this$1;
    }
    
    @Override
    public void run() {
        LiveFragment.access$4300(this.task.listener.this$0, this.task.camera);
    }
}
