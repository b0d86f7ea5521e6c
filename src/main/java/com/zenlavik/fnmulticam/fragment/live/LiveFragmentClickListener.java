/*
 * Turns taps on the live screen's controls into actions, choosing the branch by the tapped view's
 * id and working through the LiveFragment passed in at construction. That fragment holds the state
 * being read and changed: the camera list, focusedCamera, currentMode, streamController, mapReady
 * and the sound pool. Many branches first ask each camera canOperate or canStartMode and return
 * without any message if one refuses. Camera calls run on new threads through anonymous runnables
 * and the nested tasks. RecordToggleTask starts or stops capture, ShutterSoundTask takes a photo,
 * and FileListTask lists a folder before opening the preview. Some of their UI steps are posted
 * back with AppContext.runOnMainThread. The per-camera setting buttons need exactly one camera, of
 * remote type, and a known setting key; they then toggle "on"/"off" on a worker thread or open a
 * SettingDialog.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraView;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.message.AppSettings;
import com.zenlavik.fnmulticam.message.ErrorMessages;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.filelist.FolderLaunchFragment;
import com.zenlavik.fnmulticam.livestream.launch.LiveStreamLaunchFragment;
import com.zenlavik.fnmulticam.setting.SettingFragment;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import java.io.File;
import java.util.ArrayList;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;

class LiveFragmentClickListener implements View.OnClickListener {

	/**
	 * The owning fragment, reached by every branch and by every nested task through its listener
	 * reference.
	 */
	final LiveFragment fragment;
	
	LiveFragmentClickListener(LiveFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		// At most one branch matches the tapped id; an id not listed below does nothing.
		int id = v.getId();
			if (id == IdRes.img_add) {
				// Cameras are asked in list order and the first refusal ends the click, so later
				// cameras are not asked; with no cameras the connection screen opens at once.
				for (CameraDevice camera : fragment.cameras) if (!camera.canOperate(true)) return;
				ConnectionFragment.show(true);
			} else if (id == IdRes.ll_reconnect) {
				for (CameraDevice camera : fragment.cameras) if (!camera.canOperate(true)) return;
				ConnectionFragment.show(true);
			} else if (id == IdRes.ll_hide) {
				fragment.updateControlPanel(false, false);
			} else if (id == IdRes.img_wifi) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				fragment.startActivity(intent);
			} else if (id == IdRes.img_teach) {
				TeachFragment.show(true);
			} else if (id == IdRes.img_website) {
				String link = fragment.getString(StringRes.fn_web_link);
				// A null or empty link string starts no browser intent.
				if (link != null && !link.equals(""))
					fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			} else if (id == IdRes.img_live_stream_off_line) {
				LiveStreamLaunchFragment.showLaunch(null, false);
			}
			else if (id == IdRes.img_action) {
				// stop is passed to RecordToggleTask as startRecording. It stays true only if no
				// camera is remote-only or available, and the first camera that is ends the scan.
				// Example: camera A is unavailable with rtmp_enable "on" and camera B is
				// available. Then is_rtmp_already_enable becomes true at A, stop turns false at B,
				// and both tasks get liveStreamOn true.
				boolean stop = true;
				boolean is_rtmp_already_enable = false;
				for (CameraDevice camera : fragment.cameras) {
					if (!camera.canOperate(true)) return;
					if (camera.isRemoteOnly()) {
						stop = false;
						break;
					} else {
						if (camera.isAvailable()) {
							stop = false;
							break;
						} else {
							// Only cameras scanned before the break are checked, and a missing
							// rtmp_enable setting leaves the flag as it was.
							if (!is_rtmp_already_enable) {
								if (camera.state.settings.get("rtmp_enable") != null) {
									if (camera.state.settings.get("rtmp_enable").value.equals("on")) {
										is_rtmp_already_enable = true;
									}
								}
							}
						}
					}
				}

				// One thread per camera, each given the same two flags; the threads run side by
				// side, in no set order between cameras.
				for (CameraDevice camera : fragment.cameras) {
					Thread thread = new Thread(new RecordToggleTask(this, is_rtmp_already_enable, camera, stop));
					thread.start();
				}

			} else if (id == IdRes.img_folder) {
				boolean start = true;
				if (fragment.cameras.size() == 1 && fragment.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE) {
					start = false;
				}
				// The folder view opens only if every camera accepts playback mode; the first
				// refusal ends the click.
				for (CameraDevice camera : fragment.cameras) if (!camera.canStartMode(true, CameraDevice.CameraMode.MODE_PLAYBACK)) return;
				FolderLaunchFragment.open(fragment.getContext(), false, true);
			} else if (id == IdRes.img_mode) {
				if (fragment.cameras.size() > 0) {
					boolean start = true;
					if (fragment.cameras.size() == 1 && fragment.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE) {
						start = false;
					}

					// The button toggles: a tap while the quick settings panel is shown hides it
					// instead of refreshing it.
					if (fragment.quickSettingLayout.isShown()) {
						fragment.quickSettingLayout.hide();
						return;
					}

					fragment.quickSettingLayout.show(fragment.cameras, fragment.currentMode);

				} else {
					// With no cameras the full settings screen opens instead of the quick panel.
					SettingFragment.show(null, false);
				}
			} else if (id == IdRes.img_map) {
				if (fragment.liveGroupLayout.getMapViewMode() == LiveGroupLayout.MapMode.MAP_HIDE) {
					// The last chosen map mode is read back by ordinal from live_map_mode, with
					// MAP_MINI as the default; the stored number has to be a valid index into
					// MapMode.values().
					fragment.liveGroupLayout.setMapViewMode(LiveGroupLayout.MapMode.values()[PreferenceHelper.getInt("live_map_mode", LiveGroupLayout.MapMode.MAP_MINI.ordinal())]);
					// live_map_show keeps visibility apart from the mode, so hiding the map here
					// leaves live_map_mode as it was for the next show.
					PreferenceHelper.putBoolean("live_map_show", true);
				} else {
					fragment.liveGroupLayout.setMapViewMode(LiveGroupLayout.MapMode.MAP_HIDE);
					PreferenceHelper.putBoolean("live_map_show", false);
				}
				fragment.updateMapViewLayout();
			} else if (id == IdRes.img_thumb) {
				// A missing focused camera and a missing thumbnail folder report the same error
				// and stop before any dialog is shown.
				if (fragment.focusedCamera == null) {
					ErrorMessages.reportError(-102, 0);
					return;
				}
				FileInfo fileInfo = fragment.focusedCamera.getCurrentFile();
				if (!fileInfo.getThumbDir().exists()) {
					ErrorMessages.reportError(-102, 0);
					return;
				}
				if (fragment.focusedCamera.canStartMode(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
					// The progress dialog opened here on the UI thread is closed by FileListTask
					// once listing ends.
					ProgressDialogHelper.show(fragment.getActivity(), fragment.getString(StringRes.fn_title_progressdialog), fragment.getString(StringRes.fn_message_progressdialog));
					Thread thread = new Thread(new FileListTask(this, fileInfo));
					thread.start();
				}
			} else if (id == IdRes.img_live_stream_on_line) {
				// The stream button acts only with exactly one camera; with none or several,
				// nothing happens.
				boolean isOnly1CameraOnline = fragment.cameras.size() == 1;
				if (isOnly1CameraOnline) {
					CameraDevice cd = fragment.cameras.get(0);
					if (cd != null && cd.state.settings.get("rtmp_enable") != null) {
						if (fragment.streamController != null) {
							String account = fragment.streamController.getInfo().getBroadcastId();
							String tocken = fragment.streamController.getInfo().getRtmpLink();
							// Both the broadcast id and the RTMP link must be set in the stream
							// info before anything launches.
							if (account == null || tocken == null) {
								AppContext.showToast(fragment.getString(StringRes.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
								return;
							}
							if (cd.state.settings.get("rtmp_status") != null) {
								String rtmp_status_src = cd.state.settings.get("rtmp_status").value;
								// The status is read as "id|status"; a value without a '|' counts
								// as disconnected.
								String rtmp_status[] = rtmp_status_src.split("\\|");
								String rtmp_status_id = rtmp_status[0];
								String rtmp_status_status = rtmp_status.length > 1 ? rtmp_status[1] : "disconnect";

								// Example: "3|live" gives id "3" and status "live", so the launch
								// screen opens; "3" alone gives "disconnect", so the stream id
								// dialog is shown instead.
								if (!rtmp_status_status.equals("disconnect")) {
									LiveStreamLaunchFragment.showLaunch(cd, false);
								} else {
									SettingDialog dlg;
									// Which stream id setting is edited depends on the
									// controller's stream type; any other type shows no dialog.
									if (fragment.streamController.getType() == LiveStream2.StreamType.YOUTUBE_LIVE) {
										dlg = new SettingDialog((Activity) fragment.getContext(), cd.state.settings.get("rtmp_stream_id"), cd);
										dlg.show();
									} else if (fragment.streamController.getType() == LiveStream2.StreamType.FACEBOOK_LIVE) {
										dlg = new SettingDialog((Activity) fragment.getContext(), cd.state.settings.get("rtmp_stream_id_facebook"), cd);
										dlg.show();
									}
								}
							}
						} else {
							AppContext.showToast(fragment.getString(StringRes.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
						}
					} else {
						if (cd != null) {
							cd.state.settings.get("wifi_mode");
						}
					}
				}
			} 
			else if(id == IdRes.img_snapshot) {
				// mapReady is cleared before the shots and set back to true by the first
				// ShutterSoundTask whose photo succeeds; a task that finds it already true plays
				// no sound.
				fragment.mapReady = false;
				for (CameraDevice camera : fragment.cameras) {
					if (!camera.canOperate(true)) {
						return;
					}
				}
				for (CameraDevice camera : fragment.cameras) {
					Thread thread = new Thread(new ShutterSoundTask(this, camera));
					thread.start();
				}
			} else if(id == IdRes.img_backlight) {
				// Toggle: with brightness on auto the screen is dimmed; otherwise the saved
				// brightness is put back.
				if (fragment.isBrightnessAuto()) {
					fragment.dimScreen();
				} else {
					fragment.restoreScreenBrightness();
				}
			} else if(id == IdRes.img_phone_rotate) {
				// Each phone camera whose camera_type has more than one option flips lens on its
				// own thread. A value equal to the back constant becomes front, and any other
				// value becomes back.
				for(CameraDevice device : fragment.cameras) {
					if (device.type == CameraDevice.CameraType.CAMERA_PHONE) {
						final CameraDevice camera = device;
						final SettingItem setting = camera.state.settings.get("camera_type");
						if (setting != null) {
							if (setting.options.size() > 1) {
								if (camera.canOperate(true)) {
									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											camera.startVideoWithPath(setting, setting.value.equals(PhoneCamera.CAMERA_TYPE_BACK) ? PhoneCamera.CAMERA_TYPE_FRONT : PhoneCamera.CAMERA_TYPE_BACK, true, true);
										}
									});
									t.start();
								}
							}
						}
					}
				}
			}
			else if(id == IdRes.img_camera_rotate) {
				// This and the setting buttons below act only with exactly one camera, of remote
				// type.
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				SettingItem setting = camera.state.settings.get("pip_style");
				if (setting == null) return;

				SettingDialog dlg = new SettingDialog(fragment.getActivity(), setting, camera);
				dlg.show();
			} else if(id == IdRes.img_mic) {
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				final SettingItem setting = camera.state.settings.get("video_audio");
				if (setting == null) return;
				if (!camera.canOperate(true)) return;
				// hasOnOffOptions chooses between toggling the value directly and opening a dialog
				// that lists the options.
				if (setting.hasOnOffOptions) {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// Any value other than "on" is set to "on". The change is broadcast
							// only when the camera reports success, so a failed call leaves the
							// effect views unchanged.
							if (camera.startVideoWithPath(setting, setting.value.equals("on") ? "off" : "on", true, true).isSuccess) {
								FragmentNavigator.broadcastEffectsChanged(setting);
							}
						}
					});
					t.start();
				} else {
					SettingDialog dlg = new SettingDialog(fragment.getActivity(), setting, camera);
					dlg.show();
				}
			} else if(id == IdRes.img_hdr) {
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				final SettingItem setting = camera.state.settings.get("video_hdr");
				if (setting == null) return;
				if (!camera.canOperate(true)) return;
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Same toggle as the mic button, but always direct, with no dialog path.
						if (camera.startVideoWithPath(setting, setting.value.equals("on") ? "off" : "on", true, true).isSuccess) {
							FragmentNavigator.broadcastEffectsChanged(setting);
						}
					}
				});
				t.start();
			} else if(id == IdRes.img_sos) {
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				final SettingItem setting = camera.state.settings.get("sos");
				if (setting == null) return;
				if (!camera.canOperate(true)) return;
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						if (camera.startVideoWithPath(setting, setting.value.equals("on") ? "off" : "on", true, true).isSuccess) {
							FragmentNavigator.broadcastEffectsChanged(setting);
						}
					}
				});
				t.start();
			} else if(id == IdRes.img_video_cycle) {
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				final SettingItem setting = camera.state.settings.get("video_cyclic");
				if (setting == null) return;
				if (!camera.canOperate(true)) return;
				SettingDialog dlg = new SettingDialog((Activity) fragment.getContext(), setting, camera);
				dlg.show();
			} else if(id == IdRes.img_sensor_sensitivity) {
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				final SettingItem setting = camera.state.settings.get("sensor_sensitivity");
				if (setting == null) return;
				if (!camera.canOperate(true)) return;
				SettingDialog dlg = new SettingDialog((Activity) fragment.getContext(), setting, camera);
				dlg.show();
			} else if(id == IdRes.txt_resolution) {
				SettingItem setting = null;
				CameraDevice camera;
				// The setting edited follows the current mode: the two video modes use
				// video_resolution, the three photo modes photo_resolution, and any other mode
				// does nothing.
				if (fragment.currentMode == CameraDevice.CameraMode.MODE_VIDEO || fragment.currentMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE) {
					if (fragment.cameras.size() != 1) return;
					camera = fragment.cameras.get(0);
					if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
					setting = camera.state.settings.get("video_resolution");
					if (setting == null) return;
				} else if (fragment.currentMode == CameraDevice.CameraMode.MODE_PHOTO || fragment.currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE || fragment.currentMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) {
					if (fragment.cameras.size() != 1) return;
					camera = fragment.cameras.get(0);
					if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
					setting = camera.state.settings.get("photo_resolution");
					if (setting == null) return;
				} else
					return;

				SettingDialog dlg = new SettingDialog(fragment.getActivity(), setting, camera);
				dlg.show();
			} else if(id == IdRes.img_vr_mode) {
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				// vr_fisheyes, vr_direction and vr_control are read from the app-wide AppSettings,
				// not from the camera's own settings, but the dialog still gets the camera.
				final SettingItem setting = AppSettings.getInstance().settings.get("vr_fisheyes");
				if (setting == null) return;

				SettingDialog dlg = new SettingDialog(fragment.getActivity(), setting, camera);
				dlg.show();
			} else if(id == IdRes.img_glass) {
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				final int int_setting = PreferenceHelper.getInt("vr_settings", 0);
				// The stored value flips between the two ordinals; any stored number other than
				// the VR ordinal selects VR next.
				final PreferenceHelper.SettingsType setting = int_setting == PreferenceHelper.SettingsType.SETTINGS_VR.ordinal() ? PreferenceHelper.SettingsType.SETTINGS_NORMAL : PreferenceHelper.SettingsType.SETTINGS_VR;
				PreferenceHelper.putInt("vr_settings", setting.ordinal());

				// The new mode is saved first, then pushed to the camera's status view, and only
				// then are the fragment's VR icons refreshed.
				RemoteCameraView cameraView = (RemoteCameraView) camera.createStatusView();
				cameraView.setVrMode(setting.ordinal());
				fragment.updateVrSettingIcons();
			} else if(id == IdRes.img_cam_direct) {
				if (fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				final SettingItem setting = AppSettings.getInstance().settings.get("vr_direction");
				if (setting == null) return;

				SettingDialog dlg = new SettingDialog(fragment.getActivity(), setting, camera);
				dlg.show();
			} else if(id == IdRes.img_vr_control) {
				if(fragment.cameras.size() != 1) return;
				final CameraDevice camera = fragment.cameras.get(0);
				if(camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
				final SettingItem setting = AppSettings.getInstance().settings.get("vr_control");
				if(setting == null) return;
				SettingDialog dlg = new SettingDialog(fragment.getActivity(), setting, camera);
				dlg.show();
			} else if(id == IdRes.img_back_light_bg) {
				fragment.restoreScreenBrightness();
			}
	}

	/**
	 * Lists, on a worker thread, the folder holding the chosen file, then opens the preview over
	 * that list.
	 */
	static class FileListTask implements Runnable
	{
	    final LiveFragmentClickListener listener;
	    final FileInfo info;
    
	    FileListTask(final LiveFragmentClickListener this$1, final FileInfo info) {
	        super();
	        this.listener = this$1;
	        this.info = info;
	    }
    
	    @Override
	    public void run() {
	        final File file = new File(this.info.path);
	        CameraDevice focusedCamera = null;
	        // The focused camera is passed on only when the file is not at its original path;
	        // otherwise both listing and preview get null.
	        if (!this.info.isAtOriginalPath()) {
	            focusedCamera = this.listener.fragment.focusedCamera;
	        }
	        final ArrayList<FileInfo> files = this.listener.fragment.appSettings.listFolderItems(focusedCamera, file.getParent(), null, false, false, true);
	        // The dialog is closed before the result is checked, so a null list still closes it
	        // but opens no preview.
	        ProgressDialogHelper.dismiss();
	        if (files != null) {
	            PreviewFragment.open(this.info, files, focusedCamera, null, false);
	        }
	    }
	}

	/**
	 * Runs once per camera. With liveStreamOn it deals with the stream instead of capture.
	 * Otherwise it chooses photo timelapse or video calls from the fragment's current mode and
	 * startRecording, and keeps the shoot button disabled during the call.
	 */
	static class RecordToggleTask implements Runnable
	{
	    final LiveFragmentClickListener listener;
	    final boolean liveStreamOn;
	    final CameraDevice camera;
	    final boolean startRecording;
    
	    RecordToggleTask(final LiveFragmentClickListener this$1, final boolean liveStreamOn, final CameraDevice camera, final boolean startRecording) {
	        super();
	        this.listener = this$1;
	        this.liveStreamOn = liveStreamOn;
	        this.camera = camera;
	        this.startRecording = startRecording;
	    }
    
	    @Override
	    public void run() {
	        if (this.liveStreamOn) {
	            // Each camera's task reaches this point; the first to find streamStarting2 false
	            // sets it and does the stream step, and later ones skip it.
	            if (!this.listener.fragment.streamStarting2) {
	                this.listener.fragment.streamStarting2 = true;
	                if (this.listener.fragment.streamController != null) {
	                    // With a stream controller, the stop listener is attached on the main
	                    // thread.
	                    AppContext.runOnMainThread(new PreviewRefreshTask(this));
	                }
	                else {
	                    // No live stream: switch RTMP off on every camera that still has it on
	                    for (final CameraDevice camera : this.listener.fragment.cameras) {
	                        if (camera != null && camera.state.settings.get("rtmp_enable") != null && camera.state.settings.get("rtmp_enable").value.equals("on")) {
	                            camera.startVideoWithPath(camera.state.settings.get("rtmp_enable"), "off", false, true);
	                        }
	                    }
	                }
	            }
	        }
	        else {
	            // A mode outside the video and photo groups returns here, before
	            // enableShootButton, so the button is left as it was.
	            if (this.listener.fragment.currentMode != CameraMode.MODE_VIDEO && this.listener.fragment.currentMode != CameraMode.MODE_VIDEO_TIMELAPSE) {
	                if (this.listener.fragment.currentMode != CameraMode.MODE_PHOTO && this.listener.fragment.currentMode != CameraMode.MODE_PHOTO_TIMELAPSE && this.listener.fragment.currentMode != CameraMode.MODE_PHOTO_SELFTIMER) {
	                    return;
	                }
	                // In photo modes a start goes ahead only on an unavailable camera and a stop
	                // only on an available one. Otherwise the task returns before disabling the
	                // button.
	                if (this.startRecording) {
	                    if (this.camera.isAvailable()) {
	                        return;
	                    }
	                    this.listener.fragment.disableShootButton();
	                    if (this.camera.startTimelapse(true).isSuccess) {
	                        // A successful photo timelapse start plays rec_start; the other photo
	                        // modes play the capture animation on the main thread instead.
	                        if (this.listener.fragment.currentMode == CameraMode.MODE_PHOTO_TIMELAPSE) {
	                            this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get("rec_start"), 1.0f, 1.0f, 0, 0, 1.0f);
	                        }
	                        else {
	                            AppContext.runOnMainThread(new CameraResumeTask(this));
	                        }
	                    }
	                }
	                else {
	                    if (!this.camera.isAvailable()) {
	                        return;
	                    }
	                    this.listener.fragment.disableShootButton();
	                    if (this.camera.stopTimelapse(true).isSuccess) {
	                        this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get("rec_stop"), 1.0f, 1.0f, 0, 0, 1.0f);
	                    }
	                }
	            }
	            else {
	                if (this.listener.fragment.cameras.size() == 1) {
	                    final CameraType type = this.listener.fragment.cameras.get(0).type;
	                    final CameraType phoneType = CameraType.CAMERA_PHONE;
	                }
	                // In video modes a start is skipped for a remote-only camera and a stop needs
	                // one. A successful start pauses the map, and a successful stop resumes it.
	                if (this.startRecording) {
	                    if (this.camera.isRemoteOnly()) {
	                        return;
	                    }
	                    this.listener.fragment.disableShootButton();
	                    if (this.camera.startRecording(true).isSuccess) {
	                        this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get("rec_start"), 1.0f, 1.0f, 0, 0, 1.0f);
	                        this.listener.fragment.pauseMap();
	                    }
	                }
	                else {
	                    if (!this.camera.isRemoteOnly()) {
	                        return;
	                    }
	                    this.listener.fragment.disableShootButton();
	                    if (this.camera.stopRecording(true).isSuccess) {
	                        this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get("rec_stop"), 1.0f, 1.0f, 0, 0, 1.0f);
	                        this.listener.fragment.resumeMap();
	                    }
	                }
	            }
	            // Reached after any photo or video call that was made, whether it succeeded or
	            // not, so the button disabled above is enabled again.
	            this.listener.fragment.enableShootButton();
	        }
	    }

	    /**
	     * Posted to the main thread to play the fragment's capture animation for this task's
	     * camera.
	     */
	    static class CameraResumeTask implements Runnable
	    {
	        final RecordToggleTask task;
    
	        CameraResumeTask(final RecordToggleTask this$1) {
	            super();
	            this.task = this$1;
	        }
    
	        @Override
	        public void run() {
	            this.task.listener.fragment.playCaptureAnimation(this.task.camera);
	        }
	    }

	    /**
	     * Main-thread step that sets the fragment's streamCallback as the stream controller's stop
	     * listener.
	     */
	    static class PreviewRefreshTask implements Runnable
	    {
	        final RecordToggleTask task;
    
	        PreviewRefreshTask(final RecordToggleTask this$1) {
	            super();
	            this.task = this$1;
	        }
    
	        @Override
	        public void run() {
	            this.task.listener.fragment.streamController.setStopListener(this.task.listener.fragment.streamCallback);
	        }
	    }
	}

	static class ShutterSoundTask implements Runnable
	{
	    final LiveFragmentClickListener listener;
	    final CameraDevice camera;
    
	    ShutterSoundTask(final LiveFragmentClickListener this$1, final CameraDevice camera) {
	        super();
	        this.listener = this$1;
	        this.camera = camera;
	    }
    
	    @Override
	    public void run() {
	        // The sound plays only when the photo succeeds and mapReady is still false; photo
	        // timelapse mode plays rec_start and every other mode plays shutter.
	        if (this.camera.takePhoto(true).isSuccess && !this.listener.fragment.mapReady) {
	            this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get((this.listener.fragment.currentMode == CameraMode.MODE_PHOTO_TIMELAPSE) ? "rec_start" : "shutter"), 1.0f, 1.0f, 0, 0, 1.0f);
	            this.listener.fragment.mapReady = true;
	        }
	    }
	}
}
