/*
 * Lists the offline map cities whose names contain the search text and lets the user download or
 * delete each one through the map SDK's OfflineMapManager. The constructor fills three
 * index-aligned lists of name, size and code, and getView binds one row per city, giving each
 * newly inflated row a ViewHolder and a DownloadPollTask that runs once a second. A tap on the
 * download button only marks the holder pending. The poll task pings the map host off the UI
 * thread, then hands the row to startDownload, which posts back to the UI thread to call
 * downloadByCityCode or show an error. The manager's onDownload and onRemove callbacks update the
 * shared downloadedCities list and any visible row, then rebind through notifyDataSetChanged.
 */
package com.zenlavik.fnmulticam.map.offline;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import app.device.net.ViewScaler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OfflineMapAdapter extends BaseAdapter implements OfflineMapManager.OfflineMapDownloadListener, OfflineMapManager.OfflineLoadedListener
{
    // Runs every second: while a download is pending it checks the server in the background,
    // and after a few ticks (or once the server answered) it starts or rejects the download.
    private class DownloadPollTask extends TimerTask
    {
        /**
         * Holds the latest result written by a ping thread. While it is true no new ping starts,
         * and the next pending tick starts the download without waiting for the fourth tick.
         */
        boolean running;
        ViewHolder holder;
        int position;

        public DownloadPollTask(ViewHolder holder, int position)
        {
            this.running = false;
            this.holder = null;
            this.position = 0;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void run()
        {
            // Once the list shows another adapter, this row's timer is cancelled, which ends this
            // task for good.
            if (listView.getAdapter() != OfflineMapAdapter.this)
            {
                this.holder.timer.cancel();
                return;
            }
            if (this.holder.pending)
            {
                // Trace with no reply: the ticks that find tickCount at 0 to 3 each start a ping
                // thread. The fifth tick, about four to five seconds after the tap, finds 4 and
                // calls startDownload with false, which shows the error dialog.
                if (this.holder.tickCount != 4 && !this.running)
                {
                    // A ping blocks until its process exits, so it runs on its own thread to keep
                    // the timer ticking. Each tick without a true answer starts another such
                    // thread.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            running = isServerReachable();
                        }
                    }).start();
                }
                else
                {
                    // Passes holder.position, the row's current binding, so a recycled row
                    // downloads the city it shows now rather than the one this task was created
                    // for.
                    startDownload(this.holder, this.running, this.holder.position);
                    this.holder.pending = false;
                    this.holder.tickCount = 0;
                }
                // This also runs right after the reset above, so the count is 1 after a start
                // attempt. A fresh tap with queued false sets it back to 0.
                this.holder.tickCount++;
            }
        }
    }

    private class ViewHolder
    {
        public TextView infoText;
        public ImageView deleteButton;
        public ImageView downloadButton;
        public TextView nameText;
        public ProgressBar progressBar;
        public TextView sizeText;
        /**
         * True from a download tap until pause, failure, success or rebinding to another city.
         * startDownload acts only while it is still true.
         */
        public boolean downloading = false;
        /**
         * Set by the first tap of a waiting period so later taps don't restart the tick count. It
         * is cleared on the UI thread when startDownload's runnable runs.
         */
        public boolean queued = false;
        /**
         * Daemon timer, one per inflated row, so it does not keep the process alive. It is
         * cancelled once the list no longer shows this adapter.
         */
        public Timer timer = new Timer(true);
        public int tickCount = 0;
        public int position = 0;
        /**
         * Set by a download tap and cleared by the poll task when it makes its start attempt, or
         * by a pause tap.
         */
        public boolean pending = false;

        private ViewHolder()
        {
        }
    }

    private Context context = null;
    private OfflineMapManager offlineManager = null;
    private TextView infoText = null;
    private ListView listView = null;
    private ViewScaler screenAutoFit;
    /**
     * These three lists are index-aligned, so entry i of each describes row i. getCount reads only
     * cityNames.
     */
    private ArrayList<String> cityNames = new ArrayList();
    private List<Long> citySizes = new ArrayList();
    private ArrayList<String> cityCodes = new ArrayList();
    /**
     * The caller's list, held by reference, so the changes made by onDownload and onRemove are
     * seen by the caller. getView reads it to mark rows as downloaded.
     */
    private ArrayList<OfflineMapCity> downloadedCities = new ArrayList();

    /**
     * The context must be an Activity, because showDownloadError casts it. An empty search text
     * leaves the lists empty, so the list has no rows and infotext is not touched.
     */
    public OfflineMapAdapter(Activity activity, Context context, ListView maplist, String searchText, TextView infotext, ArrayList<OfflineMapCity> downloadCitys)
    {
        this.context = context;
        this.screenAutoFit = new ViewScaler(activity, 1080, 1920, 0);
        this.offlineManager = new OfflineMapManager(context, this);
        this.offlineManager.setOnOfflineLoadedListener(this);
        this.downloadedCities = downloadCitys;
        this.infoText = infotext;
        this.listView = maplist;
        if (!searchText.equals(""))
        {
            // nofind turns true on the first city whose name contains the text. If it stays false,
            // the placeholder row and the no-result message are shown.
            boolean nofind = false;
            for (int i = 0; i < this.offlineManager.getOfflineMapCityList().size(); i++)
            {
                if (this.offlineManager.getOfflineMapCityList().get(i).getCity().indexOf(searchText) > -1)
                {
                    nofind = true;
                    this.cityNames.add(this.offlineManager.getOfflineMapCityList().get(i).getCity());
                    this.citySizes.add(Long.valueOf(this.offlineManager.getOfflineMapCityList().get(i).getSize()));
                    this.cityCodes.add(this.offlineManager.getOfflineMapCityList().get(i).getCode());
                }
            }
            if (!nofind)
            {
                showNoCitiesFound();
            }
            else
            {
                this.infoText.setText("");
            }
        }
    }

    /**
     * Divides by 1024 for each unit step. Example: 5,242,880 bytes gives 5120 KB, which is not
     * below 1024, so the result is 5.00 MB. Anything of 1024 MB or more is shown in GB.
     */
    private String formatSize(long aSize)
    {
        double size = ((double) aSize) / 1024.0d;
        if (size < 1024.0d)
        {
            return String.format("%.2f KB", new Object[]{Double.valueOf(size)});
        }
        size /= 1024.0d;
        if (size < 1024.0d)
        {
            return String.format("%.2f MB", new Object[]{Double.valueOf(size)});
        }
        size /= 1024.0d;
        return String.format("%.2f GB", new Object[]{Double.valueOf(size)});
    }

    /**
     * Puts the row back into its not-downloading look, then shows a warning dialog that can't be
     * cancelled and whose OK button does nothing else.
     */
    private void showDownloadError(ViewHolder holder)
    {
        holder.downloading = false;
        holder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
        holder.infoText.setText("");
        holder.progressBar.setVisibility(View.GONE);
        MessageDialog messageDialog = new MessageDialog((Activity) this.context);
        messageDialog.setTitle(this.context.getString(StringRes.title_warning));
        messageDialog.setMessage(this.context.getString(StringRes.fn_dialog_ota_internet_connect_fail_title));
        messageDialog.setCancelable(false);
        messageDialog.setPositiveButton(this.context.getString(StringRes.fn_btn_ok), new MessageDialog.DialogButtonListener()
        {
            @Override
            public void onClick(MessageDialog dialog, int whichButton)
            {
            }
        }, true);
        messageDialog.show();
    }

    /**
     * Called on the timer thread, so all row and manager work is posted to the UI thread through
     * the download button.
     */
    private void startDownload(final ViewHolder holder, final boolean serverReachable, final int position)
    {
        holder.downloadButton.post(new Runnable()
        {
            @Override
            public void run()
            {
                holder.queued = false;
                if (serverReachable)
                {
                    try
                    {
                        // The user may have paused during the wait. In that case nothing is
                        // started and no error is shown.
                        if (holder.downloading)
                        {
                            OfflineMapAdapter.this.offlineManager.downloadByCityCode(OfflineMapAdapter.this.cityCodes.get(position));
                        }
                    }
                    catch (AMapException e)
                    {
                        showDownloadError(holder);
                        e.printStackTrace();
                    }
                }
                else if (holder.downloading)
                {
                    showDownloadError(holder);
                }
            }
        });
    }

    private boolean isServerReachable()
    {
        try
        {
            // Runs a single ping and waits for it. Exit status 0 means a reply came back. A
            // failure to launch ping, or an interrupt, counts as unreachable.
            if (Runtime.getRuntime().exec("/system/bin/ping -c 1 gaode.com").waitFor() == 0)
            {
                return true;
            }
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void showNoCitiesFound()
    {
        this.listView.setVisibility(View.GONE);
        this.infoText.setVisibility(View.VISIBLE);
        // Adds a placeholder row so the three lists stay aligned and getCount returns 1, even
        // though the list itself is hidden.
        this.cityNames.add("");
        this.citySizes.add(Long.valueOf(-1));
        this.cityCodes.add("");
        this.infoText.setText(this.context.getString(StringRes.fn_title_no_offline_map_searched));
    }

    @Override
    public int getCount()
    {
        return this.cityNames.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.cityNames.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent)
    {
        ViewHolder holder;
        // A row is built once and then recycled. Its poll task starts here with no delay and runs
        // every 1000 ms for the life of the row.
        if (converView == null)
        {
            holder = new ViewHolder();
            converView = LayoutInflater.from(this.context).inflate(LayoutRes.mc_item_offlinemap, null);
            this.screenAutoFit.scaleViewTree(converView);
            holder.nameText = converView.findViewById(IdRes.item_cityname);
            holder.sizeText = converView.findViewById(IdRes.item_file_size);
            holder.infoText = converView.findViewById(IdRes.map_info);
            holder.downloadButton = converView.findViewById(IdRes.but_dowload_offlinemap);
            holder.deleteButton = converView.findViewById(IdRes.but_delete_dowload_offlinemap);
            holder.progressBar = converView.findViewById(IdRes.progressBar_offlinemap);
            // The task reads the row's current position from the holder, so a recycled view
            // downloads the city it now shows.
            holder.timer.schedule(new DownloadPollTask(holder, position), 0, 1000);
            converView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) converView.getTag();
        }
        // The row now shows another city, so the download state left over from the previous city
        // is cleared. On the first bind the name is still empty, so the reset also runs then.
        if (!this.cityNames.get(position).equals(holder.nameText.getText().toString()))
        {
            holder.infoText.setText("");
            holder.downloading = false;
            holder.pending = false;
            holder.queued = false;
            holder.tickCount = 0;
        }
        // The poll task and the click listener act on this value, so it must be updated on every
        // bind.
        holder.position = position;
        holder.nameText.setText((CharSequence) this.cityNames.get(position));
        holder.sizeText.setText(formatSize(this.citySizes.get(position).longValue()));
        // Defaults for a row that is not downloaded. The loop below switches the buttons when the
        // city is found in downloadedCities.
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.GONE);
        // Matched by city name, not by code. This sets the "downloaded" text, hides the download
        // button and shows the delete button. A row rebound to another city was cleared above.
        for (int i = 0; i < this.downloadedCities.size(); i++)
        {
            if (this.cityNames.get(position).equals(this.downloadedCities.get(i).getCity()))
            {
                holder.infoText.setText(this.context.getResources().getString(StringRes.fn_title_offline_map_downloaded));
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
        }
        final String cityName = this.cityNames.get(position);
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OfflineMapAdapter.this.offlineManager.remove(cityName);
            }
        });
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.setMax(100);
        // The icon follows the holder's state, so a rebind during a download keeps showing pause.
        holder.downloadButton.setImageResource(holder.downloading ? DrawableIds.mc_file_download_pause : DrawableIds.mc_file_download_start);
        final ViewHolder boundHolder = holder;
        holder.downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A second tap pauses: the wait is cancelled, the row is reset and the manager is
                // paused.
                if (boundHolder.downloading)
                {
                    boundHolder.downloading = false;
                    boundHolder.pending = false;
                    boundHolder.tickCount = 0;
                    boundHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                    boundHolder.infoText.setText("");
                    boundHolder.progressBar.setVisibility(View.GONE);
                    OfflineMapAdapter.this.offlineManager.pause();
                    return;
                }
                // Only marks the row. The poll task picks it up within a second and does the
                // reachability check and the actual start.
                boundHolder.downloading = true;
                boundHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_pause);
                boundHolder.infoText.setText(OfflineMapAdapter.this.context.getResources().getString(StringRes.fn_title_offline_map_waiting));
                boundHolder.pending = true;
                if (!boundHolder.queued)
                {
                    boundHolder.queued = true;
                    boundHolder.tickCount = 0;
                }
            }
        });
        return converView;
    }

    /** The row of the city named, among the rows shown, or null. */
    private ViewHolder shownRow(String cityName)
    {
        // Compares each attached child's displayed name, so a city scrolled off screen returns
        // null and its progress is shown only after a later rebind.
        for (int i = 0; i < this.listView.getChildCount(); i++)
        {
            ViewHolder holder = (ViewHolder) this.listView.getChildAt(i).getTag();
            if (holder != null && holder.nameText.getText().toString().equals(cityName))
            {
                return holder;
            }
        }
        return null;
    }

    /** Shows a download's progress on its row; once done the row shows the city as downloaded. */
    public void onDownload(int status, int completeCode, String downName)
    {
        if (status == OfflineMapStatus.SUCCESS)
        {
            // The city is recorded before the visibility check, so a row that is off screen still
            // shows as downloaded when it is next bound.
            this.downloadedCities.add(this.offlineManager.getItemByCityName(downName));
        }
        ViewHolder holder = shownRow(downName);
        if (holder == null || this.listView.getAdapter() != this)
        {
            return;
        }
        if (status == OfflineMapStatus.LOADING)
        {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(completeCode);
            holder.infoText.setText(completeCode + "%");
        }
        else if (status == OfflineMapStatus.SUCCESS)
        {
            holder.downloading = false;
            // Rebinding runs getView, which finds the city in downloadedCities and shows the
            // delete button.
            notifyDataSetChanged();
        }
    }

    /** A removed city's row offers its download again. */
    public void onRemove(boolean success, String cityName, String msg)
    {
        ViewHolder holder = shownRow(cityName);
        if (success)
        {
            // The loop walks backwards so that removing an entry does not shift the indexes still
            // to be visited. It removes every entry with that name.
            for (int i = this.downloadedCities.size() - 1; i >= 0; i--)
            {
                if (cityName.equals(this.downloadedCities.get(i).getCity()))
                {
                    this.downloadedCities.remove(i);
                }
            }
        }
        // A failed removal changes nothing. A successful one rebinds, so getView shows the
        // download button again.
        if (success && holder != null && this.listView.getAdapter() == this)
        {
            holder.infoText.setText("");
            notifyDataSetChanged();
        }
    }

    /**
     * Required by the loaded listener. Nothing is done on verification.
     */
    public void onVerifyComplete()
    {
    }
}
