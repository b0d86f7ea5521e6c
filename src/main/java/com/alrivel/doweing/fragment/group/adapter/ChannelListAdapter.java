/*
 * Feeds a list view with ChannelItem rows, binding headers to a title strip and channel rows to an
 * avatar, name, preview text, share button and switch. getView inflates and scales one layout for
 * both kinds and switches which half is visible, caching child views in a ViewHolder on the view's
 * tag. The switch state is read from the checker group given through setChecker. Share clicks and
 * switch changes are passed to the listener together with the row's channel.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNSwitch;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;

public class ChannelListAdapter extends SelectableListAdapter {

    public interface ChannelListener {

        void onShareClicked(ChannelListAdapter adapter, View view, int position, Group item);

        void onChannelChecked(Group item, FNSwitch view, boolean isChecked);
    }

    private ImageLoaderManager avatarLoader = ImageLoaderManager.getInstance();
    private Context context;
    private ResponsiveScaler viewBinder;
    private ArrayList<ChannelItem> items;
    private ChannelListener listener;
    /**
     * Group whose membership decides each channel row's switch state.
     */
    private Group checker;

    public ChannelListAdapter(Context context, ArrayList<ChannelItem> items, ResponsiveScaler viewBinder) {
        this.context = context;
        this.items = items;
        this.viewBinder = viewBinder;
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    public void setChecker(Group channel) {
        this.checker = channel;
    }

    /**
     * Returns true for headers; isEnabled negates this, so headers are the disabled rows and
     * channel rows stay enabled.
     */
    @Override
    public boolean isItemSelectable(int position) {
        return getItem(position).isHeader;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id only matches its item while the items list keeps its
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new layout is inflated and its
        // child views are looked up once and stored in the holder.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group_channel_list_item, null);
            // Only a newly inflated tree is scaled; a recycled view was already scaled when it was
            // first created.
            viewBinder.scaleTree(convertView);

            holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
            holder.viewLayout = (LinearLayout) convertView.findViewById(R.id.ll_view);
            holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
            holder.channelTitleText = (TextView) convertView.findViewById(R.id.txt_channel_title);
            holder.channelMsgText = (TextView) convertView.findViewById(R.id.txt_channel_msg);
            holder.avatarImage = (FNCropImageView) convertView.findViewById(R.id.img_avater);
            holder.shareImage = (ImageView) convertView.findViewById(R.id.img_channel_share);
            holder.channelSwitch = (FNSwitch) convertView.findViewById(R.id.sw_channel);
            // Sets the avatar crop once per inflated view, so it carries over when the row is
            // recycled.
            holder.avatarImage.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChannelItem item = getItem(position);
        // Both halves are switched on every bind because a recycled view may last have shown the
        // other kind of row.
        if (item.isHeader) {
            holder.viewLayout.setVisibility(View.GONE);

            holder.titleText.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);
        } else if (item.channel != null) {
            holder.titleLayout.setVisibility(View.GONE);

            // Falls back to the guest avatar when there is no cover photo or the loader returns
            // false, so the previous row's image is replaced in those cases.
            boolean isLoad = false;
            Picture picture = item.channel.getCoverPhoto();
            if (picture != null) {
                isLoad = avatarLoader.displayFile(picture, holder.avatarImage);
            }
            if (!isLoad) {
                holder.avatarImage.setImageResource(R.drawable.group_avatar_guest);
            }
            holder.viewLayout.setVisibility(View.VISIBLE);

            holder.channelTitleText.setText(item.channel.getName());
            holder.channelMsgText.setText(item.channel.getPreviewText(holder.channelMsgText.getContext()));

            // New listeners are set on every bind and replace those of the row this view showed
            // before, so callbacks report the current position and channel.
            holder.shareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onShareClicked(ChannelListAdapter.this, v, position, item.channel);
                    }
                }
            });
            // setChecker must have been called before any channel row is bound, since the switch
            // state is read from that group's membership.
            holder.channelSwitch.setChecked(checker.containsMember(item.channel));
            holder.channelSwitch.setOnCheckedChangeListener(new FNSwitch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(FNSwitch view, boolean isChecked) {
                    if (listener != null) {
                        listener.onChannelChecked(item.channel, view, isChecked);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Headers get false here, so only channel rows respond to list clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isItemSelectable(position);
    }

    /**
     * Keeps a row's child views on the view tag, so rebinding a recycled row needs no findViewById
     * calls.
     */
    private class ViewHolder {

        LinearLayout titleLayout;
        LinearLayout viewLayout;
        TextView titleText;
        TextView channelTitleText;
        TextView channelMsgText;
        FNCropImageView avatarImage;
        ImageView shareImage;
        FNSwitch channelSwitch;
    }
}
