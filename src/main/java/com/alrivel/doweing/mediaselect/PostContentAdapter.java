/*
 * Backs a RecyclerView list of ContentSlide entries that make up a post being composed, inflating
 * one of five layouts per entry type and filling it from the entry's wrapped content value.
 * getItemViewType turns each slide's type into its enum ordinal, and onCreateViewHolder turns that
 * ordinal back into a layout and holder class, so both rely on the same enum order.
 * onBindViewHolder fills the holder and wires its buttons to one click handler that forwards to
 * the ItemActionListener set through setListener, passing the holder's adapter position at tap
 * time. removeItem, insertItem and moveItem edit the list the constructor received and send the
 * matching change notice, so edits made through them keep RecyclerView in step with the data.
 */
package com.alrivel.doweing.mediaselect;

import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.enums.ContentSection;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.ErrorDetail;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class PostContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Loader used for every picture in this adapter; when its displayFile call returns false, the
     * bind code shows a placeholder or the guest avatar instead.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Held by reference, not copied: removeItem, insertItem and moveItem change the caller's own
     * list, and changes the caller makes directly reach the adapter without any notice being sent.
     */
    private ArrayList<ContentSlide> items;
    /**
     * Every freshly inflated item view is passed to this scaler in onCreateViewHolder, before its
     * holder looks up child views.
     */
    private ResponsiveScaler scaler;
    /**
     * May be null; every click path and the edit-button visibility checks test it first, so an
     * adapter with no listener still binds and simply ignores taps.
     */
    private ItemActionListener listener;

    /**
     * Both arguments are stored as given; the list is expected to stay non-null, since
     * getItemCount and every bind read it directly.
     */
    public PostContentAdapter(ArrayList<ContentSlide> items, ResponsiveScaler scaler) {
        this.items = items;
        this.scaler = scaler;
    }

    /**
     * Removes and returns the slide at position with a single removal notice. An out-of-range
     * position, such as -1 from getAdapterPosition on a holder no longer tied to the data, or a
     * value equal to the size, returns null and asks for a full refresh instead, so the list is
     * redrawn as it now stands.
     */
    public ContentSlide removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            notifyDataSetChanged();
            return null;
        }

        final ContentSlide item = items.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    /**
     * Inserts at position, shifting later slides down; position must lie in 0..size, or the list's
     * add throws before any notice is sent.
     */
    public void insertItem(int position, ContentSlide contentSlide) {
        items.add(position, contentSlide);
        notifyItemInserted(position);
    }


    /**
     * Swapping the listener also affects holders already bound, because the click handler reads
     * this field when tapped, not when bound; only the edit-button visibility is decided at bind
     * time.
     */
    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Moves a slide by removing it and reinserting at toPosition in the shortened list. Example:
     * [A,B,C] moved from 0 to 2 becomes [B,C] after the remove, then [B,C,A] after adding at index
     * 2. Equal positions change nothing and return false, telling the caller no move was notified.
     */
    public boolean moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return false;
        }

        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type, so RecyclerView keeps a separate holder pool for each
        // content type even where two types share a holder class, such as TITLE and BODY or POINT,
        // ROUTE and DRAWING.
        return items.get(position).type.ordinal();
    }

    /**
     * Callbacks for taps on a slide's parts; each position argument is the holder's adapter
     * position read at tap time rather than the one it was bound at.
     */
    public interface ItemActionListener {
        void onItemClick(View view, int position, RecyclerView.ViewHolder holder);

        void onDeleteClick(View view, int position);

        void onEditClick(View view, int position);

        void onTitleClick(View view, int position);

        void onBodyClick(View view, int position);

        void onPhotoClick(View view, int position);

        void onPinClick(View view, int position);

        void onRouteClick(View view, int position);

        void onDrawingClick(View view, int position);

        void onAddClick(View view, int position);

        /**
         * Asked only while binding point and route slides, with the content owner's user id; true
         * makes that card's edit button visible.
         */
        boolean isPinned(long uid);
    }

    /**
     * Holds the card for a slide whose content failed; changeButton receives both its click
     * handler and a ContentSection tag in the ERROR branch of onBindViewHolder.
     */
    public class ErrorViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        ImageView contentIcon;
        ImageView deleteButton;
        ImageView changeButton;
        TextView contentTypeText;
        FrameLayout addButton;

        ErrorViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            contentIcon = view.findViewById(R.id.iv_content_icon);
            deleteButton = view.findViewById(R.id.iv_delete);
            changeButton = view.findViewById(R.id.iv_change);
            contentTypeText = view.findViewById(R.id.tv_content_type);
            addButton = view.findViewById(R.id.fl_add);
        }
    }

    /**
     * One holder class serves POINT, ROUTE and DRAWING slides; each bind branch sets the
     * visibilities it depends on, because a recycled holder keeps whatever the previous slide of
     * the same view type left behind.
     */
    public class MapItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        FrameLayout avatarFrame;
        FNCropImageView thumb;
        FNCropImageView avatar;
        TextView emojiText;
        TextView speedLimitText;
        TextView titleText;
        TextView pinDateText;
        TextView dateText;
        ImageView deleteButton;
        ImageView editButton;
        FrameLayout addButton;
        LinearLayout pinInfoLayout;

        MapItemViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            avatarFrame = view.findViewById(R.id.fl_avatar);
            thumb = view.findViewById(R.id.iv_thumb);
            avatar = view.findViewById(R.id.iv_avatar);
            emojiText = view.findViewById(R.id.tv_emoji);
            speedLimitText = view.findViewById(R.id.tv_speed_limit);
            titleText = view.findViewById(R.id.tv_title);
            pinDateText = view.findViewById(R.id.tv_pin_date);
            dateText = view.findViewById(R.id.tv_date);
            deleteButton = view.findViewById(R.id.iv_delete);
            editButton = view.findViewById(R.id.iv_edit);
            addButton = view.findViewById(R.id.fl_add);
            pinInfoLayout = view.findViewById(R.id.ll_pin_info);
            // Crop shapes are set once here when the holder is created, so binds only swap images
            // and never reconfigure the crop.
            thumb.setRoundRectCrop(0,0,1,1,0.062f,0.062f, Path.Direction.CW);
            avatar.setCircleCrop(0.5f,0.5f,0.5f, Path.Direction.CW);
        }
    }

    /**
     * Shows up to three picture thumbnails and, when the list is longer, a count overlay in the
     * more-photo layout.
     */
    public class PhotoArrayViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        FNCropImageView photo1;
        FNCropImageView photo2;
        FNCropImageView photo3;
        FNCropRelativeLayout morePhotoLayout;
        TextView moreCountText;
        ImageView deleteButton;
        ImageView editButton;
        FrameLayout addButton;

        PhotoArrayViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            photo1 = view.findViewById(R.id.iv_photo1);
            photo2 = view.findViewById(R.id.iv_photo2);
            photo3 = view.findViewById(R.id.iv_photo3);
            morePhotoLayout = view.findViewById(R.id.rl_more_photo);
            moreCountText = view.findViewById(R.id.tv_more_photo);
            deleteButton = view.findViewById(R.id.iv_delete);
            editButton = view.findViewById(R.id.iv_edit);
            addButton = view.findViewById(R.id.fl_add);
            photo1.setRoundRectCrop(0,0,1,1,0.062f,0.062f, Path.Direction.CW);
            photo2.setRoundRectCrop(0,0,1,1,0.062f,0.062f, Path.Direction.CW);
            photo3.setRoundRectCrop(0,0,1,1,0.062f,0.062f, Path.Direction.CW);
            morePhotoLayout.setRoundRectCrop(0,0,1,1,0.074f,0.062f, Path.Direction.CW);
        }
    }

    /**
     * Shared by TITLE and BODY slides; the text style is written on every bind so the two kinds
     * look different despite the common layout.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        TextView contentText;
        ImageView deleteButton;
        ImageView editButton;
        FrameLayout addButton;

        TextViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            contentText = view.findViewById(R.id.tv_content);
            deleteButton = view.findViewById(R.id.iv_delete);
            editButton = view.findViewById(R.id.iv_edit);
            addButton = view.findViewById(R.id.fl_add);
        }
    }

    /**
     * Holds the row of buttons for choosing what kind of content to add next; each button maps to
     * its own listener callback by view id.
     */
    public class ContentCreatorViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        FrameLayout titleButton;
        FrameLayout bodyButton;
        FrameLayout photoButton;
        FrameLayout closeButton;
        FrameLayout pinButton;
        FrameLayout drawingButton;
        FrameLayout routeButton;
        FrameLayout addButton;

        ContentCreatorViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            titleButton = view.findViewById(R.id.fl_title);
            bodyButton = view.findViewById(R.id.fl_body);
            photoButton = view.findViewById(R.id.fl_photo);
            closeButton = view.findViewById(R.id.fl_close);
            pinButton = view.findViewById(R.id.fl_pin);
            drawingButton = view.findViewById(R.id.fl_drawing);
            routeButton = view.findViewById(R.id.fl_route);
            addButton = view.findViewById(R.id.fl_add);
        }
    }

    /**
     * Binds by slide type, casting the holder to the class onCreateViewHolder made for that type;
     * the two switches must pair types with the same holder class, or the cast here throws
     * ClassCastException.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ContentSlide item = items.get(position);

        // A new handler is built on each bind and dispatches on the tapped view's id, so views
        // that share an id across layouts, such as iv_delete or fl_add, share one case. Positions
        // come from getAdapterPosition at tap time, so a slide moved after binding reports its
        // current index.
        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.main_layout:
                        if (listener != null) {
                            listener.onItemClick(v, holder.getAdapterPosition(), holder);
                        }
                        break;
                    // The creator's close button and each card's delete icon both report a delete.
                    case R.id.fl_close:
                    case R.id.iv_delete:
                        if (listener != null) {
                            listener.onDeleteClick(v, holder.getAdapterPosition());
                        }
                        break;
                    case R.id.iv_edit:
                        if (listener != null) {
                            listener.onEditClick(v, holder.getAdapterPosition());
                        }
                        break;
                    case R.id.fl_title:
                        if (listener != null) {
                            listener.onTitleClick(v, holder.getAdapterPosition());
                        }
                        break;
                    case R.id.fl_body:
                        if (listener != null) {
                            listener.onBodyClick(v, holder.getAdapterPosition());
                        }
                        break;
                    case R.id.fl_photo:
                        if (listener != null) {
                            listener.onPhotoClick(v, holder.getAdapterPosition());
                        }
                        break;
                    case R.id.fl_pin:
                        if (listener != null) {
                            listener.onPinClick(v, holder.getAdapterPosition());
                        }
                        break;
                    case R.id.fl_route:
                        if (listener != null) {
                            listener.onRouteClick(v, holder.getAdapterPosition());
                        }
                        break;
                    case R.id.fl_drawing:
                        if (listener != null) {
                            listener.onDrawingClick(v, holder.getAdapterPosition());
                        }
                        break;
                    case R.id.fl_add:
                        if (listener != null) {
                            listener.onAddClick(v, holder.getAdapterPosition());
                        }
                        break;
                    // The error card's change button reopens the picker for the content type
                    // stored in its tag by the ERROR branch: POINT goes to onPinClick, ROUTE to
                    // onRouteClick, DRAWING to onDrawingClick, and any other type calls nothing.
                    case R.id.iv_change:
                        if (listener != null) {
                            final ContentSection type = (ContentSection) v.getTag();
                            switch (type) {
                                case POINT:
                                    listener.onPinClick(v, holder.getAdapterPosition());
                                    break;
                                case ROUTE:
                                    listener.onRouteClick(v, holder.getAdapterPosition());
                                    break;
                                case DRAWING:
                                    listener.onDrawingClick(v, holder.getAdapterPosition());
                                    break;
                            }
                        }
                        break;
                }
            }
        };

        switch (item.type) {
            case CONTENT_CREATOR:
                ContentCreatorViewHolder creatorHolder = (ContentCreatorViewHolder) holder;
                // Modified slides get the primary-coloured border and the rest the gray one; every
                // branch below applies the same rule to its main layout.
                if (item.modified) {
                    creatorHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
                } else {
                    creatorHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
                }

                // The card itself and each of its buttons share the one handler, which tells them
                // apart by view id.
                creatorHolder.mainLayout.setOnClickListener(itemClickListener);
                creatorHolder.titleButton.setOnClickListener(itemClickListener);
                creatorHolder.bodyButton.setOnClickListener(itemClickListener);
                creatorHolder.photoButton.setOnClickListener(itemClickListener);
                creatorHolder.closeButton.setOnClickListener(itemClickListener);
                creatorHolder.pinButton.setOnClickListener(itemClickListener);
                creatorHolder.routeButton.setOnClickListener(itemClickListener);
                creatorHolder.drawingButton.setOnClickListener(itemClickListener);
                creatorHolder.addButton.setOnClickListener(itemClickListener);
                break;
            case TITLE:
                TextViewHolder titleHolder = (TextViewHolder) holder;
                // TITLE and BODY slides expect a String as the wrapped value; any other type fails
                // this cast.
                final String title = (String) item.content.getValue();
                titleHolder.contentText.setText(title);
                // Title style is at most two lines, a fixed 46.1 px size and bold weight; the BODY
                // branch uses three lines, 34.6 px and normal weight. The sizes are raw pixels, so
                // this call applies no density scaling.
                titleHolder.contentText.setMaxLines(2);
                titleHolder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46.1f);
                titleHolder.contentText.setTextColor(titleHolder.itemView.getContext().getResources().getColor(R.color.dw_gray1));
                titleHolder.contentText.setTypeface(null, Typeface.BOLD);
                if (item.modified) {
                    titleHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
                } else {
                    titleHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
                }

                titleHolder.mainLayout.setOnClickListener(itemClickListener);
                titleHolder.deleteButton.setOnClickListener(itemClickListener);
                titleHolder.editButton.setOnClickListener(itemClickListener);
                titleHolder.addButton.setOnClickListener(itemClickListener);
                break;
            case BODY:
                TextViewHolder bodyHolder = (TextViewHolder) holder;
                final String body = (String) item.content.getValue();
                bodyHolder.contentText.setText(body);
                bodyHolder.contentText.setMaxLines(3);
                bodyHolder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34.6f);
                bodyHolder.contentText.setTextColor(bodyHolder.itemView.getContext().getResources().getColor(R.color.dw_gray1));
                bodyHolder.contentText.setTypeface(null, Typeface.NORMAL);
                if (item.modified) {
                    bodyHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
                } else {
                    bodyHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
                }

                bodyHolder.mainLayout.setOnClickListener(itemClickListener);
                bodyHolder.deleteButton.setOnClickListener(itemClickListener);
                bodyHolder.editButton.setOnClickListener(itemClickListener);
                bodyHolder.addButton.setOnClickListener(itemClickListener);
                break;
            case ARRAY:
                // ARRAY content is a list of wrappers; only PICTURE entries are drawn, and each
                // one's slot is chosen by its index in the whole list.
                final ArrayList<ContentWrapper> photos = (ArrayList<ContentWrapper>) item.content.getValue();
                PhotoArrayViewHolder photosHolder = (PhotoArrayViewHolder) holder;

                // Slots two and three and the overflow count start hidden and are shown only when
                // an entry reaches them, so a recycled holder that showed four photos does not
                // keep them for a slide with one.
                photosHolder.photo2.setVisibility(View.INVISIBLE);
                photosHolder.photo3.setVisibility(View.INVISIBLE);
                photosHolder.morePhotoLayout.setVisibility(View.INVISIBLE);
                for (int i = 0; i < photos.size(); i++) {
                    ContentWrapper contentWrapper = photos.get(i);
                    if (contentWrapper.getType() != ContentSection.PICTURE) {
                        continue;
                    }

                    final Picture picture = (Picture) contentWrapper.getValue();
                    // Index 0 has a slot that is never hidden here, so it only loads the picture,
                    // or the placeholder when displayFile returns false.
                    if (i == 0) {
                        if (!imageLoader.displayFile(picture, photosHolder.photo1)) {
                            photosHolder.photo1.setImageResource(R.drawable.place_holder_pic2);
                        }
                    } else if (i == 1) {
                        photosHolder.photo2.setVisibility(View.VISIBLE);

                        if (!imageLoader.displayFile(picture, photosHolder.photo2)) {
                            photosHolder.photo2.setImageResource(R.drawable.place_holder_pic2);
                        }
                    } else if (i == 2) {
                        photosHolder.photo3.setVisibility(View.VISIBLE);

                        if (!imageLoader.displayFile(picture, photosHolder.photo3)) {
                            photosHolder.photo3.setImageResource(R.drawable.place_holder_pic2);
                        }
                    } else {
                        // From index 3 on, the overflow shows how many entries lie past the first
                        // three and the loop stops. Example: six entries give three thumbnails and
                        // the count 3.
                        photosHolder.morePhotoLayout.setVisibility(View.VISIBLE);
                        photosHolder.moreCountText.setText(String.valueOf(photos.size() - 3));
                        break;
                    }
                }

                if (item.modified) {
                    photosHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
                } else {
                    photosHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
                }

                photosHolder.mainLayout.setOnClickListener(itemClickListener);
                photosHolder.deleteButton.setOnClickListener(itemClickListener);
                photosHolder.editButton.setOnClickListener(itemClickListener);
                photosHolder.addButton.setOnClickListener(itemClickListener);
                break;
            case POINT:
                // Point, route, drawing and error slides throw IllegalArgumentException when their
                // value is null instead of showing an empty card.
                final PointModel point = (PointModel) item.content.getValue();
                if (point == null) {
                    throw new IllegalArgumentException("point == null");
                }
                final MapItemViewHolder pointHolder = (MapItemViewHolder) holder;
                pointHolder.pinInfoLayout.setVisibility(View.VISIBLE);
                pointHolder.dateText.setVisibility(View.GONE);

                // The placeholder goes in first, so a point whose type branch loads nothing still
                // shows it rather than a picture from an earlier bind.
                pointHolder.thumb.setImageResource(R.drawable.place_holder_pic2);
                pointHolder.titleText.setText(point.getTitle());
                // Both date lines format the point's update time as year-month-day.
                pointHolder.dateText.setText(TimeFormatter.formatMillis(point.getUpdatedTime(), "yyyy-MM-dd"));
                pointHolder.pinDateText.setText(TimeFormatter.formatMillis(point.getUpdatedTime(), "yyyy-MM-dd"));

                // The edit button shows only when the listener reports the point's owner as
                // pinned; with no listener it stays hidden.
                if (listener != null) {
                    final boolean isPinned = listener.isPinned(point.getUserId());
                    pointHolder.editButton.setVisibility(isPinned ? View.VISIBLE : View.GONE);
                } else {
                    pointHolder.editButton.setVisibility(View.GONE);
                }

                if (item.modified) {
                    pointHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
                } else {
                    pointHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
                }

                // The avatar comes from the owner's UserItem; a missing user, a user with no
                // picture, or a picture displayFile cannot show all fall back to the guest avatar.
                UserItem user = UserItem.findById(point.getUserId());
                if (user != null) {
                    Picture picture = user.getPicture();
                    if (picture == null || !imageLoader.displayFile(picture, pointHolder.avatar)) {
                        pointHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                } else {
                    pointHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }

                // The first photo, if there is one, serves as the cover shown in the thumbnail.
                final ArrayList<Picture> pics = point.getPhotos();
                Picture coverPhoto = null;
                if (pics.size() > 0) {
                    coverPhoto = pics.get(0);
                }
                // Each listed point type sets all four visibilities (avatar frame, emoji, speed
                // limit, thumbnail) because POINT holders are reused across point types; a
                // SPEED_CAM bind hides the thumbnail, so the next NORMAL point in that holder has
                // to show it again.
                switch (point.getType()) {
                    case NORMAL:
                        pointHolder.avatarFrame.setVisibility(View.VISIBLE);
                        pointHolder.emojiText.setVisibility(View.GONE);
                        pointHolder.speedLimitText.setVisibility(View.GONE);
                        pointHolder.thumb.setVisibility(View.VISIBLE);
                        if (coverPhoto != null) {
                            if (!imageLoader.displayFile(coverPhoto, pointHolder.thumb)) {
                                pointHolder.thumb.setImageResource(R.drawable.place_holder_pic2);
                            }
                        } else {
                            // With no cover, a non-empty emoji string replaces the thumbnail; a
                            // null or empty one leaves the placeholder set earlier.
                            String phone = point.getEmoji();
                            if (phone != null && !phone.isEmpty()) {
                                pointHolder.thumb.setVisibility(View.GONE);
                                pointHolder.emojiText.setVisibility(View.VISIBLE);
                                pointHolder.emojiText.setText(phone);
                            }
                        }
                        break;
                    case AUDIO_GUIDE:
                    case CHECK_IN:
                        pointHolder.avatarFrame.setVisibility(View.VISIBLE);
                        pointHolder.emojiText.setVisibility(View.GONE);
                        pointHolder.speedLimitText.setVisibility(View.GONE);
                        pointHolder.thumb.setVisibility(View.VISIBLE);
                        if (coverPhoto != null) {
                            if (!imageLoader.displayFile(coverPhoto, pointHolder.thumb)) {
                                pointHolder.thumb.setImageResource(R.drawable.place_holder_pic2);
                            }
                        } else {
                            // Audio guide and check-in points keep the thumbnail visible and use
                            // the placeholder when there is no cover.
                            pointHolder.thumb.setImageResource(R.drawable.place_holder_pic2);
                        }
                        break;
                    case SPEED_CAM:
                        // INVISIBLE rather than GONE, so the avatar frame still takes up its space
                        // while the speed limit text stands in for the thumbnail.
                        pointHolder.avatarFrame.setVisibility(View.INVISIBLE);
                        pointHolder.emojiText.setVisibility(View.GONE);
                        pointHolder.speedLimitText.setVisibility(View.VISIBLE);
                        pointHolder.thumb.setVisibility(View.GONE);
                        // Only a SpeedCamPoint carries a limit and a camera type; the title is the
                        // point_speed_cam_card_title string with its ${TYPE} marker replaced by
                        // the localized camera type label. Any other object of SPEED_CAM type
                        // shows ?? and an empty title.
                        if (point instanceof SpeedCamPoint) {
                            final SpeedCamPoint scPoint = (SpeedCamPoint) point;
                            pointHolder.speedLimitText.setText(String.valueOf(scPoint.getSpeedLimit()));

                            final String titleStr = pointHolder.itemView.getContext().getString(R.string.point_speed_cam_card_title);
                            pointHolder.titleText.setText(titleStr.replace("${TYPE}", SpeedCamPoint.getLocalizedLabel(pointHolder.itemView.getContext(), scPoint.getCameraType())));
                        } else {
                            pointHolder.speedLimitText.setText("??");
                            pointHolder.titleText.setText("");
                        }
                        break;
                    default:
                        break;
                }

                pointHolder.mainLayout.setOnClickListener(itemClickListener);
                pointHolder.deleteButton.setOnClickListener(itemClickListener);
                pointHolder.editButton.setOnClickListener(itemClickListener);
                pointHolder.addButton.setOnClickListener(itemClickListener);
                // On the way out the pin info row is hidden and the plain date line shown, the
                // same layout the route and drawing branches set.
                pointHolder.pinInfoLayout.setVisibility(View.GONE);
                pointHolder.dateText.setVisibility(View.VISIBLE);
                break;
            case ROUTE:
                // Route cards always use the fixed map background as thumbnail and take their date
                // from the route's modified time.
                final PullRouteModel route = (PullRouteModel) item.content.getValue();
                if (route == null) {
                    throw new IllegalArgumentException("route == null");
                }
                final MapItemViewHolder routeHolder = (MapItemViewHolder) holder;
                routeHolder.avatarFrame.setVisibility(View.VISIBLE);
                routeHolder.emojiText.setVisibility(View.GONE);
                routeHolder.speedLimitText.setVisibility(View.GONE);
                routeHolder.thumb.setVisibility(View.VISIBLE);
                routeHolder.pinInfoLayout.setVisibility(View.GONE);
                routeHolder.dateText.setVisibility(View.VISIBLE);

                routeHolder.thumb.setImageResource(R.drawable.obj_route_bg_map);
                routeHolder.titleText.setText(route.getTitle());
                routeHolder.dateText.setText(TimeFormatter.formatMillis(route.getModifiedTime(), "yyyy-MM-dd"));

                if (listener != null) {
                    final boolean isPinned = listener.isPinned(route.getUserId());
                    routeHolder.editButton.setVisibility(isPinned ? View.VISIBLE : View.GONE);
                } else {
                    routeHolder.editButton.setVisibility(View.GONE);
                }

                if (item.modified) {
                    routeHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
                } else {
                    routeHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
                }

                final UserItem rUser = UserItem.findById(route.getUserId());
                if (rUser != null) {
                    Picture picture = rUser.getPicture();
                    if (picture == null || !imageLoader.displayFile(picture, routeHolder.avatar)) {
                        routeHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                } else {
                    routeHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }

                routeHolder.mainLayout.setOnClickListener(itemClickListener);
                routeHolder.deleteButton.setOnClickListener(itemClickListener);
                routeHolder.editButton.setOnClickListener(itemClickListener);
                routeHolder.addButton.setOnClickListener(itemClickListener);
                break;
            case DRAWING:
                // Drawing cards hide the edit button and attach no handler to it; the title is a
                // fixed text prefix followed by the drawing id.
                final DrawingItem drawing = (DrawingItem) item.content.getValue();
                if (drawing == null) {
                    throw new IllegalArgumentException("drawing == null");
                }
                final MapItemViewHolder drawingHolder = (MapItemViewHolder) holder;
                drawingHolder.avatarFrame.setVisibility(View.VISIBLE);
                drawingHolder.emojiText.setVisibility(View.GONE);
                drawingHolder.speedLimitText.setVisibility(View.GONE);
                drawingHolder.thumb.setVisibility(View.VISIBLE);
                drawingHolder.editButton.setVisibility(View.GONE);
                drawingHolder.pinInfoLayout.setVisibility(View.GONE);
                drawingHolder.dateText.setVisibility(View.VISIBLE);

                drawingHolder.thumb.setImageResource(R.drawable.obj_draw_bg_map);
                drawingHolder.titleText.setText("手繪" + drawing.getDrawingId());
                // The date line is built by passing getUpdatedTime() to the millisecond formatter.
                drawingHolder.dateText.setText(TimeFormatter.formatMillis(drawing.getUpdatedTime(), "yyyy-MM-dd"));

                if (item.modified) {
                    drawingHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
                } else {
                    drawingHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
                }

                final UserItem dUser = UserItem.findById(drawing.getUserId());
                if (dUser != null) {
                    Picture picture = dUser.getPicture();
                    if (picture == null || !imageLoader.displayFile(picture, drawingHolder.avatar)) {
                        drawingHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                } else {
                    drawingHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }

                drawingHolder.mainLayout.setOnClickListener(itemClickListener);
                drawingHolder.deleteButton.setOnClickListener(itemClickListener);
                drawingHolder.addButton.setOnClickListener(itemClickListener);
                break;
            case ERROR:
                // The error value names which kind of content failed; POINT, ROUTE and DRAWING
                // each pick an icon and label, and other kinds leave both as the holder last had
                // them.
                final ErrorDetail postContentError = (ErrorDetail) item.content.getValue();
                if (postContentError == null) {
                    throw new IllegalArgumentException("postContentError == null");
                }

                final ErrorViewHolder errorHolder = (ErrorViewHolder) holder;
                switch (postContentError.getType()) {
                    case POINT:
                        errorHolder.contentIcon.setImageResource(R.drawable.ic_pin_gen_point_dk_normal);
                        errorHolder.contentTypeText.setText(R.string.title_chat_tool_box_pin);
                        break;
                    case ROUTE:
                        errorHolder.contentIcon.setImageResource(R.drawable.ic_pin_route_tracking_dk_normal);
                        errorHolder.contentTypeText.setText(R.string.point_route_title);
                        break;
                    case DRAWING:
                        errorHolder.contentIcon.setImageResource(R.drawable.ic_pin_drawlines_dk_normal);
                        errorHolder.contentTypeText.setText(R.string.group_filter_show_drawing);
                        break;
                    default:
                        break;
                }

                if (item.modified) {
                    errorHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
                } else {
                    errorHolder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
                }

                errorHolder.mainLayout.setOnClickListener(itemClickListener);
                errorHolder.deleteButton.setOnClickListener(itemClickListener);
                // The change button carries the failed content's type for the click handler
                errorHolder.changeButton.setTag(postContentError.getType());
                errorHolder.changeButton.setOnClickListener(itemClickListener);
                errorHolder.addButton.setOnClickListener(itemClickListener);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reverses getItemViewType by indexing values() with the ordinal, so the enum order seen
        // here matches the one used for each slide.
        ContentSlide.ContentType type = ContentSlide.ContentType.values()[viewType];
        switch (type) {
            case CONTENT_CREATOR: {
                // Inflated with attachToRoot false because RecyclerView attaches item views
                // itself; the scaler runs before the holder constructor looks up child views.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_create_post_content_item1, parent, false);
                scaler.scaleTree(view);
                return new ContentCreatorViewHolder(view);
            }
            case TITLE:
            case BODY: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_create_post_content_item2, parent, false);
                scaler.scaleTree(view);
                return new TextViewHolder(view);
            }
            case ARRAY: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_create_post_content_item3, parent, false);
                scaler.scaleTree(view);
                return new PhotoArrayViewHolder(view);
            }
            case POINT:
            case ROUTE:
            case DRAWING: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_create_post_content_item4, parent, false);
                scaler.scaleTree(view);
                return new MapItemViewHolder(view);
            }
            case ERROR: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_create_post_content_item5, parent, false);
                scaler.scaleTree(view);
                return new ErrorViewHolder(view);
            }
        }
        return null;
    }
}
