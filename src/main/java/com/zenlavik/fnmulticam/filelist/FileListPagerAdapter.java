/*
 * Feeds a ViewPager with one page per FileGroup, each page being either a list or a four-column
 * grid over that group's items, with a centred no-files message behind it. Pages are built in
 * instantiateItem and tagged with a PageHolder. Refreshes, progress updates and selection changes
 * reach the live adapters by walking the pager's children and reading those tags. Scroll positions
 * outlive page destruction through a position-keyed map. Taps toggle item selection and go to the
 * registered listeners, while scroll-state changes and setSelectedFiles drive thumbnail work
 * through the FileManager singleton, handling the current page's visible rows first.
 */
package com.zenlavik.fnmulticam.filelist;

import android.app.Activity;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.device.net.ViewScaler;
import app.transfer.TransferStatus;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DimenRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileInfo.FileType;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.MultiColumnListView;

import java.util.ArrayList;
import java.util.HashMap;

public class FileListPagerAdapter extends PagerAdapter {

    /**
     * Called after the row's selection flag has been updated; hoverFileInfo is null for header and
     * placeholder rows and otherwise the row's file.
     */
    public interface ItemClickListener {
        void onClick(FileGroup fileGroup, FileItem fileItem, int position, FileInfo hoverFileInfo);
    }

    /**
     * The return value becomes the view's consumed flag; hoverFileInfo is the row's file field as
     * it stands, with no header or placeholder check.
     */
    public interface ItemLongClickListener {
        boolean onLongClick(FileGroup fileGroup, int position, FileInfo hoverFileInfo);
    }

    /**
     * Page data indexed by pager position; getCount is its size and every lookup by
     * holder.position or current item reads it.
     */
    private ArrayList<FileGroup> groups;
    /**
     * Handed to each page adapter and used as the key for queueing and clearing thumbnail work in
     * the FileManager.
     */
    private CameraDevice loader;

    // UI components
    private FNViewPager viewPager;
    
    // Properties
    private Activity activity;
    private com.zenlavik.fnmulticam.filelist.FolderFragment.SourceType selectionHandler;
    private com.zenlavik.fnmulticam.filelist.FolderFragment.ViewMode viewMode;
    private boolean multiSelect;
    
    /**
     * While true, taps leave folder rows unselected, and setSelectionMode has passed false to the
     * pager's setCanSelect.
     */
    private boolean selectionMode;
    /**
     * Files skipped when the prioritizing pass requests thumbnails; replaced wholesale by
     * setSelectedFiles and reused on every idle scroll.
     */
    private ArrayList<FileInfo> selectedFiles;
    /**
     * Read only when a page is built or notifyDataSetChanged runs, so changing it does not refresh
     * pages by itself.
     */
    private boolean showEmptyText;

    // Manager
    private FileManager mediaManager;

    // Listener
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    /**
     * Scroll state of each list or grid keyed by page position, written in destroyItem and
     * saveState and read back in instantiateItem.
     */
    private HashMap<Integer, Parcelable> savedStates;

    /**
     * Applied to every page container right after the page is built.
     */
    private ViewScaler imageLoader;
    
    public FileListPagerAdapter(Activity activity, com.zenlavik.fnmulticam.filelist.FolderFragment.SourceType selectionHandler, com.zenlavik.fnmulticam.filelist.FolderFragment.ViewMode viewMode, ArrayList<FileGroup> groups, CameraDevice loader, boolean multiSelect) {
        savedStates = new HashMap<Integer, Parcelable>();
        imageLoader = new ViewScaler(activity, 1080, 1920, 0);

        mediaManager = FileManager.getInstance();
        
        this.activity = activity;
        this.selectionHandler = selectionHandler;
        this.viewMode = viewMode;
        this.groups = groups;
        this.loader = loader;
        this.multiSelect = multiSelect;

        // Starts empty, so the first prioritizing pass excludes no files.
        selectedFiles = new ArrayList<FileInfo>();
        
        selectionMode = false;
        showEmptyText = false;
    }
    
    /**
     * instantiateItem returns the page's FrameLayout itself as the key, so identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object key) {
        return view == key;
    }

    /**
     * Because getItemPosition returns POSITION_NONE, the super call makes the pager drop and
     * rebuild its pages; the loop below then updates empty-text visibility and refreshes whatever
     * page holders are still attached.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (viewPager == null)
            return;

        // Children without a PageHolder tag are skipped, and a holder with neither adapter is left
        // untouched.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();

            if (holder != null) {
                if (holder.listAdapter != null) {
                    holder.emptyText.setVisibility(showEmptyText && groups.get(holder.position).items.size() == 0 ? View.VISIBLE : View.GONE);
                    holder.listAdapter.notifyDataSetChanged();
                } else if (holder.gridAdapter != null) {
                    holder.emptyText.setVisibility(showEmptyText && groups.get(holder.position).items.size() == 0 ? View.VISIBLE : View.GONE);
                    holder.gridAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    /**
     * Marking every page as gone forces a full rebuild on each data change, which is what lets
     * setViewMode swap between list and grid pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Builds a FrameLayout with the empty text underneath and one list or grid on top, wires
        // its listeners, stores the holder as the container's tag and adds it to the pager.
        final PageHolder holder = new PageHolder();
        final FileGroup fileGroup = groups.get(position);

        holder.position = position;
        holder.container = new FrameLayout(activity);

        // Empty text
        holder.emptyText = new TextView(activity);
        holder.emptyText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        holder.emptyText.setText(activity.getString(StringRes.fn_msg_no_files));
        holder.emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DimenRes.mc_file_list));
        holder.emptyText.setTextColor(activity.getResources().getColor(ColorIds.mc_main_text_level1));
        // Shown only when empty text is enabled and the group has no rows at all, headers
        // included.
        holder.emptyText.setVisibility(showEmptyText && groups.get(position).items.isEmpty() ? View.VISIBLE : View.GONE);
        holder.container.addView(holder.emptyText);

        // A view mode other than MODE_LIST or MODE_GRID yields a page with only the empty text.
        if (viewMode == com.zenlavik.fnmulticam.filelist.FolderFragment.ViewMode.MODE_LIST) {
            holder.listView = new FNListView(activity);
            holder.listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // No dividers, cache colour or visible selector, so row appearance is left entirely to
            // the adapter's views.
            holder.listView.setDividerHeight(0);
            holder.listView.setCacheColorHint(0x00000000);
            holder.listView.setSelector(ColorIds.transparent);
            holder.listAdapter = new FileListAdapter(activity, selectionHandler, fileGroup.items, loader, multiSelect);
            holder.listAdapter.setListView(holder.listView);
            holder.listView.setAdapter(holder.listAdapter);

            // Restores the scroll position saved when this page was last destroyed or the adapter
            // state was saved.
            Parcelable state = savedStates.get(position);
            if (state != null)
                holder.listView.onRestoreInstanceState(state);

            holder.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // A fling clears the queued thumbnail work, which would otherwise fetch rows
                    // scrolled past; reaching idle re-runs the pass for the rows now on screen.
                    switch (scrollState) {
                        case SCROLL_STATE_FLING:
                            resetThumbnailLoader();
                            break;
                        case SCROLL_STATE_IDLE:
                            setSelectedFiles(selectedFiles);
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Rows are looked up directly in the group's list, so click positions must
                    // match the adapter's order of that same list.
                    FileItem item = fileGroup.items.get(pos);

                    // Placeholder rows (the music page's record row) go to the listener like
                    // headers, with no file.
                    if (item.isHeader || item.isPlaceholder) {
                        if (itemClickListener != null)
                            itemClickListener.onClick(fileGroup, item, pos, null);
                    } else {
                        FileInfo fileInfo = item.file;
                        // A row that is neither header nor placeholder but has no file is ignored
                        // and not reported.
                        if (fileInfo == null)
                            return;

                        // Outside selection mode every file row, folders included, flips its flag
                        // on a tap; in selection mode folders keep theirs, so they never join a
                        // multi-selection.
                        if (!selectionMode || item.file.type != FileType.TYPE_FOLDER) {
                            item.selected = !item.selected;
                            holder.listAdapter.setItemSelected(pos, item.selected);
                        }

                        if (itemClickListener != null)
                            itemClickListener.onClick(fileGroup, item, pos, fileInfo);
                    }
                }
            });
            holder.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    FileItem item = fileGroup.items.get(pos);
                    FileInfo fileInfo = item.file;
                    // Without a listener this returns false, so the press is not consumed.
                    return itemLongClickListener != null && itemLongClickListener.onLongClick(fileGroup, pos, fileInfo);
                }
            });
            holder.container.addView(holder.listView);
        } else if (viewMode == com.zenlavik.fnmulticam.filelist.FolderFragment.ViewMode.MODE_GRID) {
            holder.gridView = new MultiColumnListView(activity);
            holder.gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Four columns per row; grid rows reuse the same click, long-press and scroll rules as
            // the list branch.
            holder.gridView.setNumColumns(4);
            holder.gridView.setDividerHeight(0);
            holder.gridView.setCacheColorHint(0x00000000);
            holder.gridView.setSelector(ColorIds.transparent);
            holder.gridAdapter = new FileGridAdapter(activity, selectionHandler, fileGroup.items, loader, multiSelect);
            holder.gridAdapter.setListView(holder.gridView);
            holder.gridView.setAdapter(holder.gridAdapter);

            Parcelable state = savedStates.get(position);
            if (state != null) {
                holder.gridView.onRestoreInstanceState(state);
            }

            holder.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case SCROLL_STATE_FLING:
                            resetThumbnailLoader();
                            break;
                        case SCROLL_STATE_IDLE:
                            setSelectedFiles(selectedFiles);
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    FileItem item = fileGroup.items.get(pos);
                    // Same handling as the list: headers and placeholders report a null file, and
                    // file-less rows are ignored.
                    if (item.isHeader || item.isPlaceholder) {
                        if (itemClickListener != null) {
                            itemClickListener.onClick(fileGroup, item, pos, null);
                        }
                    } else {
                        FileInfo fileInfo = item.file;
                        if (fileInfo == null)
                            return;

                        // Folders stay unselected during selection mode, just as in the list
                        // branch.
                        if (!selectionMode || item.file.type != FileType.TYPE_FOLDER) {
                            item.selected = !item.selected;
                            holder.gridAdapter.setItemSelected(pos, item.selected);
                        }

                        if (itemClickListener != null) {
                            itemClickListener.onClick(fileGroup, item, pos, fileInfo);
                        }
                    }
                }
            });
            holder.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    FileItem item = fileGroup.items.get(pos);
                    FileInfo fileInfo = item.file;

                    return itemLongClickListener != null && itemLongClickListener.onLongClick(fileGroup, pos, fileInfo);
                }
            });
            holder.container.addView(holder.gridView);
        }

        // The tag is how every later method finds this page's views and adapter from the pager's
        // children.
        holder.container.setTag(holder);

        imageLoader.scaleView(holder.container);

        container.addView(holder.container);
        // The container doubles as the page key checked by isViewFromObject.
        return holder.container;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Saves the list or grid scroll state under this position before removing the view, so a
        // rebuilt page reopens at the same place.
        View view = (View) object;

        PageHolder holder = (PageHolder) view.getTag();
        if (holder != null) {
            if (holder.listView != null) {
                savedStates.put(position, holder.listView.onSaveInstanceState());
            } else if (holder.gridView != null) {
                savedStates.put(position, holder.gridView.onSaveInstanceState());
            }
        }

        container.removeView(view);
    }

    /**
     * Every attached page is notified, not only the current one; list pages use updateItem and
     * grid pages use refreshFileInfo.
     */
    public void updateItem(FileInfo fileInfo) {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
            if (holder != null) {
                if (holder.listAdapter != null) {
                    holder.listAdapter.updateItem(fileInfo);
                } else if (holder.gridAdapter != null) {
                    holder.gridAdapter.refreshFileInfo(fileInfo);
                }
            }
        }
    }

    /**
     * Progress goes to every attached page so off-screen but live pages stay current; without a
     * pager it is dropped.
     */
    public void updateItemProgress(FileInfo fileInfo, long progress, long total, TransferStatus status) {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
            if (holder != null) {
                if (holder.listAdapter != null) {
                    holder.listAdapter.updateDownloadProgress(fileInfo, progress, total, status);
                } else if (holder.gridAdapter != null) {
                    holder.gridAdapter.updateProgress(fileInfo, progress, total, status);
                }
            }
        }
    }

    /**
     * Setting the same mode is a no-op; otherwise the rebuild replaces list pages with grid pages
     * or the reverse, and the selection pass runs again for the new views.
     */
    public void setViewMode(com.zenlavik.fnmulticam.filelist.FolderFragment.ViewMode viewMode) {
        if (this.viewMode == viewMode)
            return;

        this.viewMode = viewMode;
        notifyDataSetChanged();
        setSelectedFiles(selectedFiles);
    }

    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Stores the list even without a pager, so it is used once one is set, then clears queued
     * thumbnail work before running the prioritizing pass for the current page.
     */
    public void setSelectedFiles(final ArrayList<FileInfo> selectedFiles) {
        this.selectedFiles = selectedFiles;

        if (viewPager == null)
            return;

        resetThumbnailLoader();

        // The pass runs in a posted Runnable, so it reads the current page and visible positions
        // when it runs, not at call time.
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                int selectedIndex = viewPager.getCurrentItem();
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    final PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
                    // Only the page showing the current item is processed; the break after it ends
                    // the search.
                    if (holder == null || holder.position != selectedIndex)
                        continue;

                    if (holder.listView != null) {
                        int visibleStart = holder.listView.getFirstVisiblePosition();
                        int visibleEnd = holder.listView.getLastVisiblePosition();
                        int count = holder.listView.getCount();
                        // A last visible position of -1 means nothing is laid out yet, so the
                        // whole list counts as visible.
                        if (visibleEnd == -1)
                            visibleEnd = count - 1;

                        // Visible items first, then the ones above, then the ones below
                        int rangeStart = visibleStart;
                        int rangeEnd = visibleEnd;
                        // Walks three ranges in turn. With visible rows 5 to 9 of 20: rows 5 to 9,
                        // then 0 to 4, then 10 to 19. The loop also stops at the adapter's count.
                        for (int j = visibleStart; j <= rangeEnd && j < holder.listAdapter.getCount(); j++) {
                            FileInfo fi = ((FileItem) holder.listAdapter.getItem(j)).file;

                            // Prioritize downloading files that are within view
                            if (fi != null && (fi.type == FileType.TYPE_VIDEO || fi.type == FileType.TYPE_PHOTO)) {
                                // Video and photo files that need a thumbnail and are not among
                                // the selected files are added for this key; the others are passed
                                // to enqueueDelete unless hasPoints is set.
                                if (fi.needsThumb() && !selectedFiles.contains(fi)) {
                                    mediaManager.addItem(loader, fi, false, 0);
                                } else if (!fi.hasPoints) {
                                    mediaManager.enqueueDelete(fi, false);
                                }
                            }

                            // At the end of the visible range, j becomes -1 so the next step
                            // starts at row 0, and rangeEnd becomes the row above the visible
                            // range. At the end of that range, j becomes visibleEnd so the next
                            // step resumes below the visible rows. With rows 5 to 9 visible of 20,
                            // rangeEnd becomes 4, then 19.
                            if (j == rangeEnd) {
                                // When visibleStart is already 0 there is no range above, so the
                                // walk goes straight from the visible rows to the rows below them.
                                if (rangeStart != 0) {
                                    rangeEnd = rangeStart - 1;
                                    j = -1;
                                    rangeStart = 0;
                                } else if (rangeEnd != count - 1) {
                                    j = visibleEnd;
                                    rangeEnd = count - 1;
                                }
                            }
                        }
                    } else if (holder.gridView != null) {
                        int visibleStart = holder.gridView.getFirstVisiblePosition();
                        int visibleEnd = holder.gridView.getLastVisiblePosition();
                        int count = holder.gridView.getCount();
                        if (visibleEnd == -1)
                            visibleEnd = count - 1;

                        // Visible items first, then the ones above, then the ones below
                        int rangeStart = visibleStart;
                        int rangeEnd = visibleEnd;
                        // Same three-range walk as the list branch, using the grid's adapter
                        // positions.
                        for (int j = visibleStart; j <= rangeEnd && j < holder.gridAdapter.getCount(); j++) {
                            FileInfo fi = ((FileItem) holder.gridAdapter.getItem(j)).file;

                            // Prioritize downloading files that are within view
                            if (fi != null && (fi.type == FileType.TYPE_VIDEO || fi.type == FileType.TYPE_PHOTO)) {
                                if (fi.needsThumb() && !selectedFiles.contains(fi)) {
                                    mediaManager.addItem(loader, fi, false, 0);
                                } else if (!fi.hasPoints) {
                                    mediaManager.enqueueDelete(fi, false);
                                }
                            }

                            if (j == rangeEnd) {
                                if (rangeStart != 0) {
                                    rangeEnd = rangeStart - 1;
                                    j = -1;
                                    rangeStart = 0;
                                } else if (rangeEnd != count - 1) {
                                    j = visibleEnd;
                                    rangeEnd = count - 1;
                                }
                            }
                        }
                    }

                    // Only one holder can match the current item, so the search stops here.
                    break;
                }
            }
        });
    }

    /**
     * Drops every pending request for this adapter's key and restarts the FileManager queue;
     * called on flings and before each prioritizing pass.
     */
    public void resetThumbnailLoader() {
        mediaManager.clearItems(loader);
        mediaManager.startQueue();
    }

    /**
     * Takes effect the next time pages are built or notifyDataSetChanged runs.
     */
    public void setShowEmptyText(boolean showEmptyText) {
        this.showEmptyText = showEmptyText;
    }

    /**
     * Sets the selection flag of every file row on the current page. Headers, placeholders and
     * folders are left as they are, and those file rows are expected to carry a file.
     */
    public void setSelectionMode(boolean selectionMode, int pos, boolean selectAll) {
        this.selectionMode = selectionMode;

        if (viewPager == null)
            return;

        // The pager receives the opposite of selection mode through setCanSelect.
        viewPager.setCanSelect(!selectionMode);

        int selectedGroup = viewPager.getCurrentItem();
        ArrayList<FileItem> items = groups.get(selectedGroup).items;
        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            if (!item.isHeader && !item.isPlaceholder && item.file.type != FileType.TYPE_FOLDER) {
                // With selectAll false, entering selection mode at pos 3 selects only row 3, and
                // leaving it clears every row; with selectAll true every eligible row is selected
                // in either case.
                item.selected = selectAll || (selectionMode && i == pos);
            }
        }
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
            if (holder != null && holder.position == selectedGroup) {
                // List pages hide their share button while selecting; grid pages get the same
                // through setHideShare.
                if (holder.listAdapter != null) {
                    holder.listAdapter.setHideShareButton(selectionMode);
                    holder.listAdapter.notifyDataSetChanged();
                } else {
                    // A holder with neither adapter ends the method without refreshing anything.
                    if (holder.gridAdapter == null)
                        return;
                    holder.gridAdapter.setHideShare(selectionMode);
                    holder.gridAdapter.notifyDataSetChanged();
                }

                break;
            }
        }
    }

    /**
     * Requires a pager, since it reads the current item. Placeholders are skipped, but selected
     * header rows are not filtered out here.
     */
    public ArrayList<FileItem> getCheckedItems() {
        ArrayList<FileItem> checkedList = new ArrayList<FileItem>();
        int selectedGroup = viewPager.getCurrentItem();
        ArrayList<FileItem> items = groups.get(selectedGroup).items;
        for (FileItem item : items) {
            if (!item.isPlaceholder && item.selected)
                checkedList.add(item);
        }

        return checkedList;
    }

    /**
     * Records the scroll state of every attached page and detaches its adapter before the pager's
     * own state is saved.
     */
    @Override
    public Parcelable saveState() {
        if (viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();

                if (holder != null) {
                    if (holder.listView != null) {
                        savedStates.put(holder.position, holder.listView.onSaveInstanceState());
                        // Detaching the adapter after saving means the restored page rebuilds from
                        // a new adapter in instantiateItem.
                        holder.listView.setAdapter(null);
                    } else if (holder.gridView != null) {
                        savedStates.put(holder.position, holder.gridView.onSaveInstanceState());
                        holder.gridView.setAdapter(null);
                    }
                }
            }
        }

        return super.saveState();
    }

    /**
     * False whenever selection mode is off. Otherwise true only if every file row that is not a
     * folder on the current page is selected, which includes a page with no such rows.
     */
    public boolean isAllSelected() {
        if (!selectionMode)
            return false;

        int selectedGroup = viewPager.getCurrentItem();
        ArrayList<FileItem> items = groups.get(selectedGroup).items;
        for (FileItem item : items) {
            if (!item.isHeader && !item.isPlaceholder && item.file.type != FileType.TYPE_FOLDER) {
                if (!item.selected)
                    return false;
            }
        }

        return true;
    }

    /**
     * Attached as the container's tag. For a list page only listView and listAdapter are set, and
     * for a grid page only gridView and gridAdapter, so the methods above branch on whichever is
     * non-null.
     */
    private class PageHolder {
        public int position;
        public FrameLayout container;
        public FNListView listView;
        public MultiColumnListView gridView;
        public TextView emptyText;
        public FileListAdapter listAdapter;
        public FileGridAdapter gridAdapter;
    }
}
