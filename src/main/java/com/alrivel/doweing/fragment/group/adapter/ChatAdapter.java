/*
 * Binds a list of chat messages to rows in a list view, one row per GroupMemberItem. Each item's
 * `enabled` flag chooses between a right-hand and a left-hand layout. Its numeric `position` field
 * chooses which content to show: text, pin, drawing, route, image, voice or post. `getView`
 * inflates or reuses a row, caches its child views in a ChatViewHolder, and then resets every
 * shared view for the current item, because a recycled row may still show another message kind.
 * Taps on the row and its parts are passed to an optional ChatActionListener with the row index,
 * and `bindMessage` fills in the pin area for pin messages.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.NodeNotifier;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNBarChartView;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List adapter whose rows come in two layouts and are filled from the fields of each
 * GroupMemberItem.
 */
public class ChatAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Held by reference and read on every call, so callers that change the list must then call
	 * notifyDataSetChanged.
	 */
	private ArrayList<GroupMemberItem> items;
	/**
	 * Shared loader; each `displayFile` call returns false when it cannot show the file, and the
	 * caller then falls back to a drawable.
	 */
	private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
	private ResponsiveScaler scaler;
	private ChatActionListener actionListener;

	public ChatAdapter(Context context, ArrayList<GroupMemberItem> items, ResponsiveScaler scaler,
			ChatActionListener actionListener)
	{
		this.context = context;
		this.items = items;
		this.scaler = scaler;
		this.actionListener = actionListener;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public GroupMemberItem getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must cover every value getItemViewType returns (0 and 1). The list view keeps a separate
		// pool of recycled rows per type, so a left-layout row is never reused for an enabled
		// item.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Enabled items use type 1, the right-hand layout; all others use type 0, the left-hand
		// layout.
		return items.get(position).enabled ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ChatViewHolder holder;
		if (convertView == null)
		{
			holder = new ChatViewHolder();

			// The layout is only chosen here, on first inflation. A reused row always comes from
			// the same view-type pool, so it already has the matching layout.
			if (getItemViewType(position) == 1)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_chat_item_list_right, parent,
						false);
			}
			else
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_chat_item_list_left, parent, false);
			}
			// Scaling runs once per inflated tree; reused rows are already scaled and must not be
			// scaled again.
			scaler.scaleTree(convertView);

			// 訊息時間
			holder.dateText = (TextView)convertView.findViewById(R.id.chat_item_date);
			// 訊息傳送者姓名
			holder.nameText = (TextView)convertView.findViewById(R.id.chat_item_name);
			// 訊息內容
			holder.contentText = (TextView)convertView.findViewById(R.id.chat_item_content_text);
			// 超速資訊
			holder.speedText = (TextView)convertView.findViewById(R.id.txt_speed_limit);
			// 語音訊息時間
			holder.durationText = (TextView)convertView.findViewById(R.id.txt_voice_msg_duration);
			// 標籤內的文字
			holder.pinLogo = (TextView)convertView.findViewById(R.id.img_pin_logo);
			// post標題
			holder.postTitle = (TextView)convertView.findViewById(R.id.txt_post_title);
			// 訊息傳送者頭像
			holder.avatarView = (ImageView)convertView.findViewById(R.id.chat_item_avatar);
			// 失敗標示
			holder.failIcon = (ImageView)convertView.findViewById(R.id.chat_item_fail);
			// check in 的校正圖示
			holder.checkInPin = (ImageView)convertView.findViewById(R.id.img_check_in_pin);
			// audio guide 的圖示
			holder.audioGuidePin = (ImageView)convertView.findViewById(R.id.img_audio_guide_pin);
			// 語音播放的圖示
			holder.voicePlayIcon = (ImageView)convertView.findViewById(R.id.img_voice_play);
			// 訊息內容中的地圖Pin與圖片
			holder.contentImage = (FNCropImageView)convertView.findViewById(R.id.chat_item_content_image);
			// 訊息內容的地圖跟繪圖
			holder.objBackground = (FNCropImageView)convertView.findViewById(R.id.img_obj_bg);
			// post封面大圖
			holder.postCover = (FNCropImageView)convertView.findViewById(R.id.img_post_cover);
			// post使用者頭像
			holder.postAvatar = (FNCropImageView)convertView.findViewById(R.id.img_post_avatar);
			// Crop shapes are set once, when the row is created, and stay with the holder for
			// every later bind.
			holder.contentImage.setRoundRectCrop(0, 0, 1, 1, 0.025f, 0.025f, Path.Direction.CW);
			holder.objBackground.setRoundRectCrop(0, 0, 1, 1, 0.025f, 0.025f, Path.Direction.CW);
			holder.postCover.setRoundRectCrop(0, 0, 1, 1, 0.062f, 0.062f, Path.Direction.CW);
			holder.postAvatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

			// 超速資訊視窗
			holder.speedPinLayout = (RelativeLayout)convertView.findViewById(R.id.rl_speed_pin);

			// 語音
			holder.voiceLayout = (RelativeLayout)convertView.findViewById(R.id.voice_item_layout);
			// 文字與圖片
			holder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.chat_item_layout_content);
			// post
			holder.postLayout = (RelativeLayout)convertView.findViewById(R.id.post_item_layout);
			// 語音條
			holder.voiceBar = (FNBarChartView)convertView.findViewById(R.id.bar_voice_msg_playing);
			// 標籤logo的背景顏色
			holder.pinLogoBg = convertView.findViewById(R.id.view_pin_logo_bg);
			// 訊息傳送進度
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.chat_item_progress);
			// 附加給View
			convertView.setTag(holder);
		}
		else
		{
			holder = (ChatViewHolder)convertView.getTag();
		}

		// From here on the row is bound for this item. Each branch sets the visibility of the
		// shared views it controls, because a recycled holder keeps whatever an earlier item left
		// behind.
		final GroupMemberItem item = getItem(position);
		// 顯示相對時間
		holder.dateText.setText(TimeFormatter.formatRelativeTime(context, item.id));
		holder.dateText.setVisibility(View.VISIBLE);

		// 文字
		if (item.position == 3)
		{
			holder.pinLogoBg.setVisibility(View.GONE);
			holder.objBackground.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.VISIBLE);
			// When `name` is null, the text comes from the item's schedule content instead.
			holder.contentText.setText(item.name == null ? item.schedule.getContent() : item.name);
			holder.voiceLayout.setVisibility(View.GONE);
		}
		// Map Pin Obj
		else if (item.position == 4)
		{
			holder.pinLogo.setVisibility(View.VISIBLE);
			holder.objBackground.setVisibility(View.VISIBLE);
			holder.contentText.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			// bindMessage picks the pin background, the icons and the emoji text from the notice's
			// PoiType before the map background image is set.
			bindMessage(holder, item.notice);
			holder.objBackground.setImageResource(R.drawable.obj_pin_bg_map); // 設置正確背景圖
			holder.voiceLayout.setVisibility(View.GONE);
		}
		// Draw Obj
		else if (item.position == 5)
		{
			holder.pinLogoBg.setVisibility(View.GONE);
			holder.objBackground.setVisibility(View.VISIBLE);
			holder.contentText.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			holder.objBackground.setImageResource(R.drawable.obj_draw_bg_map); // 設置正確背景圖
			holder.voiceLayout.setVisibility(View.GONE);
		}
		// Route Obj
		else if (item.position == 6)
		{
			holder.pinLogoBg.setVisibility(View.GONE);
			holder.objBackground.setVisibility(View.VISIBLE);
			holder.contentText.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			holder.objBackground.setImageResource(R.drawable.obj_route_bg_map); // 設置正確背景圖
			holder.voiceLayout.setVisibility(View.GONE);
		}
		// 圖片
		else if (item.position == 1)
		{
			holder.pinLogoBg.setVisibility(View.GONE);
			holder.objBackground.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.VISIBLE);

			// Any attachment that is not a Picture, or a Picture the loader cannot show, gets the
			// default image background.
			CachedFile image = item.schedule.getAttachment();
			if (image instanceof Picture)
			{
				if (!imageLoader.displayFile((Picture)image, holder.contentImage))
				{
					holder.contentImage.setImageResource(R.drawable.default_image_background);
				}
			}
			else
			{
				holder.contentImage.setImageResource(R.drawable.default_image_background);
			}
			holder.voiceLayout.setVisibility(View.GONE);
		}
		// 語音
		else if (item.position == 7)
		{
			holder.pinLogoBg.setVisibility(View.GONE);
			holder.objBackground.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.VISIBLE);
		}
		// Post
		else if (item.position == 8)
		{
			holder.pinLogoBg.setVisibility(View.GONE);
			holder.objBackground.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			holder.postLayout.setVisibility(View.VISIBLE);

			// The post branch fills the title, the cover and, asynchronously, the author's avatar;
			// a null post clears all three.
			Post post = item.poll;
			if (post != null)
			{
				holder.postTitle.setText(item.poll.getTitle());

				if (!imageLoader.displayFile(item.poll.getPicture(), holder.postCover))
					holder.postCover.setImageResource(R.drawable.post_cover_place_holder);

				// The lookup finishes later; its result is only applied if the holder still shows
				// this item at that time.
				holder.postAvatar.setImageResource(R.drawable.group_avatar_guest);
				// This records which item the avatar lookup belongs to. The guest avatar is set
				// first so that a reused row does not show the previous post's avatar while the
				// lookup runs.
				holder.postItem = item;
				UserRemote.queryUser(item.poll.getUserId(), new NodeNotifier()
				{
					@Override
					public void onDataReady(ApiError error, UserItem result)
					{
						// The identity check drops results for a holder that has since been
						// rebound to another item. On an error the guest avatar stays.
						if (error == null && holder.postItem == item)
						{
							// A user with no picture keeps the guest avatar already set.
							if (result.getPicture() != null)
								if (!imageLoader.displayFile(result.getPicture(), holder.postAvatar))
									holder.postAvatar.setImageResource(R.drawable.group_avatar_guest);
						}
					}
				});
			}
			else
			{
				holder.postTitle.setText("");
				// Clearing the marker makes any lookup still pending from an earlier bind fail the
				// identity check, so it does not write into this row.
				holder.postItem = null;
				holder.postCover.setImageResource(R.drawable.post_cover_place_holder);
				holder.postAvatar.setImageResource(R.drawable.group_avatar_guest);
			}
		}
		// 其他類型則顯示圖片
		else
		{
			holder.pinLogoBg.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.GONE);
			holder.objBackground.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.VISIBLE);
			holder.voiceLayout.setVisibility(View.GONE);
		}

		// 不是Post則把Post Layout隱藏
		if (item.position != 8)
			holder.postLayout.setVisibility(View.GONE);

		// 當訊息不是自己傳送的，則把內容視窗隱藏
		if (item.position != 3)
		{
			// The view types keep enabled and non-enabled rows in separate pools, so an enabled
			// holder never had contentLayout set to GONE; only its background needs resetting.
			if (!item.enabled) holder.contentLayout.setVisibility(View.GONE);
			else holder.contentLayout.setBackgroundResource(android.R.color.transparent);
		}
		else
		{
			// 文字則顯示出來
			holder.contentLayout.setVisibility(View.VISIBLE);

			// 把內容視窗設置背景圖
			if (item.enabled)
				holder.contentLayout.setBackgroundResource(R.drawable.chat_to_bg_selector);
			else
				holder.contentLayout.setBackgroundResource(R.drawable.chat_from_bg_selector);
		}

		// 如果自己傳送是的話，則不顯示
		if (item.enabled)
			holder.nameText.setVisibility(View.GONE);
		else
		{
			// nameText is never set to GONE in non-enabled rows, for the same pool reason, so only
			// the text is updated here.
			holder.nameText.setText(item.member.getDisplayName());
		}

		// 把播放中的語音有閃爍點的圖示顯示出來
		if (item.media != null)
		{
			// While `looping` is true the row shows a pause icon and an animated bar. The chosen
			// drawable id is also stored as the icon's tag.
			if (item.media.looping)
			{
				int id = item.enabled ? R.drawable.btn_com_paulse_white : R.drawable.btn_com_paulse_black;
				holder.voicePlayIcon.setImageResource(id);
				holder.voicePlayIcon.setTag(id);

				// The isAnimating guard stops each rebind of a playing row from restarting the bar
				// animation.
				if (!holder.voiceBar.isAnimating()) holder.voiceBar.startAnimation();

				holder.voiceBar.setVisibility(View.VISIBLE);
			}
			else
			{
				if (holder.voiceBar.isAnimating())
				{
					holder.voiceBar.stopAnimation();
				}

				holder.voiceBar.setVisibility(View.INVISIBLE);
				int id = item.enabled ? R.drawable.btn_com_play_voice_white : R.drawable.btn_com_play_voice_black;
				holder.voicePlayIcon.setImageResource(id);
				holder.voicePlayIcon.setTag(id);
			}
			// Formats the `end` value of `media` as minutes and seconds.
			holder.durationText.setText(TimeFormatter.formatMinuteSecond(item.media.end));
		}

		// The guest avatar is used when the member has no picture or the loader cannot display it.
		Picture avatar = item.member.getPicture();
		if (avatar == null || !imageLoader.displayFile(avatar, holder.avatarView))
			holder.avatarView.setImageResource(R.drawable.group_avatar_guest);
		
		// Listeners are set again on every bind because they capture `position` and `item`; a
		// recycled row would otherwise report taps for the row it showed before.
		if (actionListener != null)
		{
			holder.contentText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// -1 means no mention was found, and the tap is then reported as a plain text
					// tap.
					long userId = -1;

					if (view instanceof TextView)
					{
						String text = ((TextView)view).getText().toString();
						// The whole text must end in a bracketed number, so "hi [42]" passes and
						// "[42] hi" does not. Since `.` does not match line breaks by default,
						// text with a newline before the tag also fails.
						if (Pattern.matches(".*\\[\\d+\\]", text))
						{
							Pattern regex = Pattern.compile("\\[\\d+\\]"); // 開啟正規表達式
							Matcher m = regex.matcher(text); // 查詢[數字]字串

							int lastAtPos = -1; // 最後一個[數字]字串的起始點
							// find() walks the matches left to right, so lastAtPos ends at the
							// last one, which is the trailing tag the full match required.
							while (m.find()) // 找出最後一個符合的位置
							{
								lastAtPos = m.start(); // 符合字串的起始點
							}

							// For "hi [42]", length 7 minus lastAtPos 3 is 4, which is more than
							// 2, so the substring from 4 to 6 gives "42" without its brackets.
							if (lastAtPos > -1 && text.length() - lastAtPos > 2) // 若找到[數字]字串
							{
								try
								{
									// A digit run too long for a long throws here; the exception
									// is caught, userId stays -1 and the tap goes to onTextClick.
									userId = Long.valueOf(text.substring(lastAtPos + 1, text.length() - 1));
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}

					// Any id of 0 or more counts as a mention.
					if (userId > -1)
						actionListener.onMentionClick(position, userId);
					else
						actionListener.onTextClick(position);
				}
			});
			holder.contentImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The content image is also visible for kinds not matched by any branch, but
					// only kind 1 reports an image tap.
					if (item.position == 1) actionListener.onImageClick(position);
				}
			});
			holder.objBackground.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Maps the kind to a callback: 2 goes to left-image, 4 to map, 5 to route and
					// 6 to notice. Any other kind ignores the tap.
					switch (item.position)
					{
					case 2:
						actionListener.onLeftImageClick(position);
						break;
					case 4:
						actionListener.onMapClick(position);
						break;
					case 5:
						actionListener.onRouteClick(position);
						break;
					case 6:
						actionListener.onNoticeClick(position);
						break;
					}
				}
			});
			holder.voicePlayIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Voice taps are passed on only for kind 7 items.
					if (item.position == 7)
					{
						if (!holder.voicePlayIcon.getTag().equals(R.drawable.btn_com_play_voice_white))
							holder.voicePlayIcon.getTag().equals(R.drawable.btn_com_play_voice_black);
						actionListener.onVoiceClick(position);
					}
				}
			});
			holder.postLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					actionListener.onPostClick(position);
				}
			});
		}

		// The send state controls the progress bar and the fail icon: a spinner while sending,
		// nothing on success, and a tappable fail icon on failure.
		switch (item.getPermission())
		{
		case SENDING:
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.failIcon.setVisibility(View.GONE);
			break;
		case SUCCESS:
			holder.progressBar.setVisibility(View.GONE);
			holder.failIcon.setVisibility(View.GONE);
			break;
		case FAIL:
			holder.progressBar.setVisibility(View.GONE);
			holder.failIcon.setVisibility(View.VISIBLE);
			break;
		}

		if (actionListener != null)
		{
			// Turns off the click sound for whole-row taps.
			convertView.setSoundEffectsEnabled(false);
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					actionListener.onItemClick(position);
				}
			});
			holder.failIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					actionListener.onFailClick(position);
				}
			});
		}
		else
		{
			// With no listener, the row-level click handler is removed so that a reused row does
			// not keep one from an earlier bind.
			convertView.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * @category 根據訊息類型設定Pin內容
	 * @param holder
	 *            view holder
	 * @param notice
	 *            用來判斷類型用的訊息物件
	 */
	private void bindMessage(ChatViewHolder holder, PointModel notice)
	{
		// Default background for every PoiType other than speed camera, check-in and audio guide.
		int color = R.drawable.icon_pin_30_unread_s; // pin裡須顯示的icon色碼，預設為灰色

		// 如果是超速訊息
		PoiType messagetype = notice.getType();
		// The three icon types (speed camera, check-in, audio guide) share one pin background and
		// show exactly one of their overlays; other types show the emoji instead.
		if (messagetype == PoiType.SPEED_CAM)
		{
			// 取得速限值
			String speedlimit = "0";
			// If the notice is not a SpeedCamPoint, the speed limit shows as "0".
			if (notice instanceof SpeedCamPoint) speedlimit = String
					.valueOf(((SpeedCamPoint)notice).getSpeedLimit());
			holder.pinLogoBg.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
			holder.speedText.setText(speedlimit);// 速限內容顯示在Speed Text
			holder.checkInPin.setVisibility(View.GONE);
			holder.audioGuidePin.setVisibility(View.GONE);
			holder.speedPinLayout.setVisibility(View.VISIBLE);
		}
		// 如果是checkin類型訊息
		else if (messagetype == PoiType.CHECK_IN)
		{
			holder.pinLogoBg.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
			holder.checkInPin.setVisibility(View.VISIBLE);
			holder.audioGuidePin.setVisibility(View.GONE);
			holder.speedPinLayout.setVisibility(View.GONE);
		}
		// 如果是Audio Guide
		else if (messagetype == PoiType.AUDIO_GUIDE)
		{
			holder.pinLogoBg.setBackgroundResource(R.drawable.icon_pininfor_pin_60);
			holder.checkInPin.setVisibility(View.GONE);
			holder.audioGuidePin.setVisibility(View.VISIBLE);
			holder.speedPinLayout.setVisibility(View.GONE);
		}
		else
		{
			holder.pinLogoBg.setBackgroundResource(color); // 底色
			holder.checkInPin.setVisibility(View.GONE);
			holder.audioGuidePin.setVisibility(View.GONE);
			holder.speedPinLayout.setVisibility(View.GONE);
			holder.pinLogoBg.setVisibility(View.VISIBLE);
			holder.pinLogo.setVisibility(View.VISIBLE);
			holder.pinLogo.setText(notice.getEmoji());
			// The early return skips the shared tail below, which would otherwise hide the emoji
			// text just set.
			return;
		}
		// 顯示pin背景，隱藏pin文字
		holder.pinLogoBg.setVisibility(View.VISIBLE);
		// For the three icon types the logo text is hidden so that only the icon overlay shows on
		// the pin background.
		holder.pinLogo.setVisibility(View.GONE);
	}

	/**
	 * Holds the child views looked up once per inflated row and stored in its tag, plus the item
	 * whose post avatar lookup is pending.
	 */
	static class ChatViewHolder
	{
		TextView dateText;// 發送時間
		TextView nameText;// 發送者名字
		TextView speedText;// 速限資訊
		TextView durationText;// 語音訊息時間
		TextView pinLogo;// 地標或地號
		TextView postTitle;// post標題
		TextView contentText;// 文字訊息
		FNCropImageView contentImage;// 訊息內容的圖片
		FNCropImageView objBackground;// 訊息內容的圖案(MAP或Route)
		FNCropImageView postCover;// post封面大圖
		FNCropImageView postAvatar;// post使用者頭像
		RelativeLayout speedPinLayout;// 超速資訊圖示
		RelativeLayout voiceLayout;// 語音資訊
		RelativeLayout contentLayout;// 訊息內容
		RelativeLayout postLayout;// post資訊內容
		FNBarChartView voiceBar;// 語音圖示
		ImageView avatarView;// 訊息發送者頭像
		ImageView checkInPin;// check in 的標示
		ImageView audioGuidePin;// 語音導覽標示
		ImageView failIcon;// 傳送訊息失敗圖示
		ImageView voicePlayIcon;// 語音播放圖示
		View pinLogoBg;// 地標logo的背景色
		ProgressBar progressBar;// 訊息傳送進度
		GroupMemberItem postItem;// 目前post頭像對應的項目
	}

	/**
	 * Receives taps from the rows; each callback gets the adapter index that was captured when the
	 * row was last bound.
	 */
	public interface ChatActionListener
	{
		public void onImageClick(int position);

		public void onTextClick(int position);
		
		public void onMentionClick(int position, long userId);

		public void onItemClick(int position);

		public void onFailClick(int position);

		public void onLeftImageClick(int position);

		public void onMapClick(int position);

		public void onNoticeClick(int position);

		public void onRouteClick(int position);

		public void onVoiceClick(int position);

		public void onPostClick(int position);
	}
}
