/*
 * Lets the user pick images and/or videos from a grid grouped into folders, then returns their
 * URIs to the caller. onCreate reads PickerConfig, builds the views, and clears the shared
 * SelectionManager and MediaCache singletons. It then starts a background load task, or asks for
 * storage permission first. FolderLoadCallback moves the loaded folders onto the UI thread and
 * shows the current folder's items in the grid. Taps change the selection in SelectionManager, and
 * the confirm and preview buttons follow its count. Preview (request 1) and crop (request 2012)
 * run as other activities, and their results can end the picker with a "selected-media-uris" list.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.StyleRes;
import org.syvarel.hybridx.utils.TempFileUtils;
import org.syvarel.hybridx.views.d.c.FolderItem;
import org.syvarel.hybridx.views.d.c.MediaItem;
import org.syvarel.hybridx.views.e.b.MediaGridAdapter;
import org.syvarel.hybridx.views.e.c.TaskExecutor;
import org.syvarel.hybridx.views.e.d.FoldersCallback;
import org.syvarel.hybridx.views.e.e.MediaCache;
import org.syvarel.hybridx.views.e.e.PickerConfig;
import org.syvarel.hybridx.views.e.e.SelectionManager;
import org.syvarel.hybridx.views.e.f.AllMediaLoadTask;
import org.syvarel.hybridx.views.e.f.ImageLoadTask;
import org.syvarel.hybridx.views.e.f.VideoLoadTask;
import org.syvarel.hybridx.views.e.g.DateFormatter;
import org.syvarel.hybridx.views.e.g.MediaHolder;
import org.syvarel.hybridx.views.e.g.PermissionUtils;
import org.syvarel.hybridx.views.imagecropper.CropImageHelper;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.mediapicker.view.FolderPopup;

public class MediaPickActivity extends Activity implements MediaGridAdapter.OnItemActionListener {
    private static final String TAG = "MediaPickActivity";


    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the storage request made by
     * checkPermissionAndLoad.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x002;
    private ProgressDialog loadingDialog;
    private View cancelView;
    private TextView titleView;
    private TextView confirmButton;
    private TextView dateHintView;
    private RecyclerView recyclerView;
    private TextView folderButton;
    private TextView previewButton;
    private RelativeLayout popupAnchor;

    private String title;
    private boolean imageEnabled;
    private boolean videoEnabled;
    private int maxCount;

    private FolderPopup folderPopup;
    private MediaGridAdapter mediaAdapter;
    private GridLayoutManager layoutManager;
    private List<MediaItem> mediaList;
    private List<FolderItem> folderList;

    /**
     * Index into folderList of the folder shown in the grid. It is kept across reloads, so a
     * reload after preview stays on the same folder. It falls back to 0 when a reload returns
     * fewer folders.
     */
    private int currentFolderIndex = 0;
    /**
     * Bound to the thread that creates the activity (the main thread). It only schedules
     * hideDateHintTask.
     */
    private Handler handler = new Handler();
    /**
     * Records whether the hint has faded in, so repeated scroll events don't restart the fade
     * animations.
     */
    private boolean dateHintShown;
    private Runnable hideDateHintTask = new Runnable() {
        @Override
        public void run() {
            hideDateHint();
        }
    };

    /**
     * The loader may call this off the UI thread. All list and view changes are posted with
     * runOnUiThread because folderList and mediaList are the instances held by the popup and grid
     * adapters.
     */
    class FolderLoadCallback implements FoldersCallback
    {
        @Override
        public void onFoldersLoaded(final List<FolderItem> result)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // 更新文件夹列表
                    if (!result.isEmpty())
                    {
                        folderList.clear();
                        folderList.addAll(result);

                        // Example: if index 3 was shown and the reload yields 2 folders, it resets
                        // to folder 0 so get() below stays in range.
                        if (currentFolderIndex >= folderList.size()) {
                            currentFolderIndex = 0;
                            Log.e("curFolderListPosition", ", error =" + currentFolderIndex);
                        }

                        // 更新弹窗适配器
                        folderPopup.getAdapter().setSelectedPosition(currentFolderIndex);
                        folderPopup.getAdapter().notifyDataSetChanged();

                        // 切换到当前文件夹
                        FolderItem folderItem = folderList.get(currentFolderIndex);
                        String folderName = folderItem.getName();
                        if (!TextUtils.isEmpty(folderName))
                        {
                            folderButton.setText(folderName);
                        }
                        mediaList.clear();
                        // mediaList is cleared and refilled rather than replaced, because the grid
                        // adapter holds this same list object.
                        mediaList.addAll(folderItem.getItems());
                        mediaAdapter.notifyDataSetChanged();

                        // A reload does not clear SelectionManager, so the button text is
                        // recomputed against the surviving selection.
                        updateConfirmState();
                    }
                    // Runs whether or not folders arrived, so a completed load never leaves the
                    // dialog up.
                    loadingDialog.cancel();
                }
            });
        }
    }

    /**
     * Drops the shared selection before returning RESULT_CANCELED, so a later picker session
     * doesn't see these choices.
     */
    private void onCancelClick(View v)
    {
        setResult(RESULT_CANCELED);
        SelectionManager.getInstance().clear();
        finish();
    }

    private void showToast(String text)
    {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void onConfirmClick(View v)
    {
        finishWithSelection();
    }

    /**
     * Example: 3 selected with maxCount 9 fills confirmCount with 3 and 9 and enables both
     * buttons. A count above maxCount leaves the buttons as they were.
     */
    private void updateConfirmState()
    {
        int count = SelectionManager.getInstance().getCount();
        if (count == 0)
        {
            confirmButton.setEnabled(false);
            confirmButton.setText(getString(AppStrings.confirm));
            previewButton.setEnabled(false);
        }
        else if (count <= maxCount)
        {
            confirmButton.setEnabled(true);
            confirmButton.setText(String.format(getString(AppStrings.confirmCount), count, maxCount));
            previewButton.setEnabled(true);
        }
    }

    /**
     * Called on every scroll callback. It shows the date group of the first fully or partly
     * visible cell, then restarts a 1500 ms timer, so the hint fades out 1.5 s after the last
     * scroll event. If the adapter returns null for the position, nothing changes.
     */
    private void updateDateHint()
    {
        int position = layoutManager.findFirstVisibleItemPosition();
        MediaItem item = mediaAdapter.getItem(position);

        if (item != null)
        {
            if (dateHintView.getVisibility() != View.VISIBLE)
            {
                dateHintView.setVisibility(View.VISIBLE);
            }

            String text = DateFormatter.format(item.getDateGroup());
            dateHintView.setText(text);
            showDateHint();

            // Removing the pending task before posting a new one keeps at most one hide scheduled.
            handler.removeCallbacks(hideDateHintTask);
            handler.postDelayed(hideDateHintTask, 1500);
        }
    }

    private void showDateHint()
    {
        // The flag makes a second call a no-op while the hint is already shown. hideDateHint
        // mirrors this.
        if (!dateHintShown)
        {
            dateHintShown = true;
            ObjectAnimator animator = ObjectAnimator.ofFloat(dateHintView, "alpha", 0F, 1F);
            animator.setDuration(300).start();
        }
    }

    private void hideDateHint()
    {
        if (dateHintShown)
        {
            dateHintShown = false;
            ObjectAnimator animator = ObjectAnimator.ofFloat(dateHintView, "alpha", 1F, 0F);
            animator.setDuration(300).start();
        }
    }

    /**
     * Dims the window to 0.7 alpha while the folder popup is open. onPopupDismiss restores full
     * opacity.
     */
    private void showFolderPopup(View v)
    {
        if (folderPopup != null)
        {
            setWindowAlpha(0);
            folderPopup.showAsDropDown(popupAnchor, 0, 0);
        }
    }

    private void onPopupDismiss()
    {
        setWindowAlpha(1);
    }

    /**
     * Positions outside folderList are ignored. Switching folders only replaces the grid contents;
     * the selection in SelectionManager is kept.
     */
    private void onFolderSelected(View view, int position)
    {
        if (folderList != null && folderList.size() > position)
        {
            currentFolderIndex = position;

            FolderItem folderItem = folderList.get(position);
            String folderName = folderItem.getName();
            if (!TextUtils.isEmpty(folderName))
            {
                folderButton.setText(folderName);
            }
            mediaList.clear();
            mediaList.addAll(folderItem.getItems());
            mediaAdapter.notifyDataSetChanged();

            folderPopup.dismiss();
        }
    }

    private void onPreviewClick(View v)
    {
        // 预览已经选择的媒体文件
        if (SelectionManager.getInstance().getCount()>0){
            // Snapshot of the current selection handed to the preview through MediaHolder. Mode 2
            // marks "preview the selection", unlike mode 1 used for grid taps.
            List<MediaItem> itemList = new ArrayList<>(SelectionManager.getInstance().getSelectedItems());

            if (itemList.size() > 0)
            {
                MediaHolder.getInstance().setItems(itemList);

                Intent i = new Intent(this, MediaPreviewActivity.class);
                i.putExtra("imagePreModel", 2);
                try {
                    startActivityForResult(i, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }else {
            showToast(getString(AppStrings.noMediaSelected));
        }
    }

    /**
     * Copies the selected URIs into an ArrayList, which putParcelableArrayListExtra requires. The
     * singleton is cleared only after the result intent is built.
     */
    private void finishWithSelection()
    {
        ArrayList<Uri> selection = new ArrayList<>(SelectionManager.getInstance().getSelectedUris());

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("selected-media-uris", selection);
        setResult(RESULT_OK, intent);
        SelectionManager.getInstance().clear();
        finish();
    }

    /**
     * Must run before initViews, whose title text depends on these flags. setLimit makes
     * SelectionManager enforce maxCount when items are selected.
     */
    private void loadConfig()
    {
        title = PickerConfig.getInstance().getTitle();
        imageEnabled = PickerConfig.getInstance().isImagesEnabled();
        videoEnabled = PickerConfig.getInstance().isVideosEnabled();
        maxCount = PickerConfig.getInstance().getMaxCount();
        SelectionManager.getInstance().setLimit(maxCount);
    }

    private void bindListeners()
    {
        cancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCancelClick(v);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onConfirmClick(v);
            }
        });

        folderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showFolderPopup(v);
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPreviewClick(v);
            }
        });

        // Both callbacks refresh the hint, so a change of scroll state also restarts the hide
        // timer.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                updateDateHint();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                updateDateHint();
            }
        });
    }

    private void initViews()
    {
        // Shown before loading starts. It is cancelled by FolderLoadCallback and dismissed in
        // onDestroy.
        loadingDialog = ProgressDialog.show(this, null, getString(AppStrings.loading));
        // 初始化视图变量
        cancelView = findViewById(IdRes.back);

        titleView = findViewById(IdRes.title);
        // An empty configured title picks a default: images only gives selectImages, videos only
        // gives selectVideos, and both or neither give selectMedia.
        if (TextUtils.isEmpty(title))
        {
            String titleText;
            if (imageEnabled && !videoEnabled)
            {
                titleText = getString(AppStrings.selectImages);
            }
            else if (!imageEnabled && videoEnabled)
            {
                titleText = getString(AppStrings.selectVideos);
            }
            else
            {
                titleText = getString(AppStrings.selectMedia);
            }
            titleView.setText(titleText);

        }
        else
        {
            titleView.setText(title);
        }

        confirmButton = findViewById(IdRes.confirm);
        dateHintView = findViewById(IdRes.dateHint);
        popupAnchor = findViewById(IdRes.bottomBar);
        folderButton = findViewById(IdRes.folderButton);
        previewButton = findViewById(IdRes.previewButton);
        recyclerView = findViewById(IdRes.mediaGrid);

        // 设置 RecyclerView
        layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 60 off-screen cells bound (15 rows of the 4-column grid), so scrolling back
        // doesn't rebind them.
        recyclerView.setItemViewCacheSize(60);

        // 初始化适配器和数据
        mediaList = new ArrayList<>();
        mediaAdapter = new MediaGridAdapter(this, mediaList);
        mediaAdapter.setOnItemActionListener(this);
        recyclerView.setAdapter(mediaAdapter);

        folderList = new ArrayList<>();

        // 初始化文件夹弹窗
        folderPopup = new FolderPopup(this, folderList);
        folderPopup.setAnimationStyle(StyleRes.folderPopupAnimation);
        folderPopup.getAdapter().setOnItemClickListener((view, position) -> onFolderSelected(view, position));

        folderPopup.setOnDismissListener(new FolderPopup.OnDismissListener(){
            @Override
            public void onDismiss() {
                onPopupDismiss();
            }
        });

        // In single-select mode both buttons are hidden. A choice then completes through the crop
        // flow or the preview's own confirm.
        if (PickerConfig.getInstance().isSingleSelect()){
            confirmButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
        }else {
            confirmButton.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Type 0 dims the window to 0.7 and type 1 restores 1.0. Any other value reapplies the current
     * attributes unchanged.
     */
    private void setWindowAlpha(int type)
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (type == 0)
        {
            params.alpha = 0.7f;
        }
        else if (type == 1)
        {
            params.alpha = 1f;
        }
        getWindow().setAttributes(params);
    }

    /**
     * Picks the task from the flags: both give AllMediaLoadTask, one flag gives the matching task,
     * and neither falls back to AllMediaLoadTask. Each task reports to a fresh FolderLoadCallback.
     * This also runs again after a preview returns without RESULT_OK.
     */
    private void startLoader()
    {
        Runnable runnable = null;
        if (imageEnabled && videoEnabled)
        {
            runnable = new AllMediaLoadTask(MediaPickActivity.this, new FolderLoadCallback());
        }
        if (!imageEnabled && videoEnabled)
        {
            runnable = new VideoLoadTask(MediaPickActivity.this, new FolderLoadCallback());
        }
        if (imageEnabled && !videoEnabled)
        {
            runnable = new ImageLoadTask(MediaPickActivity.this, new FolderLoadCallback());
        }
        if (runnable==null){
            runnable = new AllMediaLoadTask(MediaPickActivity.this, new FolderLoadCallback());
        }
        TaskExecutor.getInstance().execute(runnable);
    }

    /**
     * Asks for read and write storage, but onRequestPermissionsResult only checks the first grant
     * result (read).
     */
    private void checkPermissionAndLoad()
    {
        // 检查权限
        if (PermissionUtils.hasStoragePermission(this))
        {
            startLoader();
        }
        else
        {
            // 请求权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Passes the tapped cell's item to SelectionManager.select. A false result is treated as
     * reaching maxCount and shows the limit toast. The confirm state is refreshed even when no
     * item is found.
     */
    @Override
    public void onItemClick(View view, int position)
    {
        MediaItem item = mediaAdapter.getItem(position);
        if (item != null)
        {
            boolean success = SelectionManager.getInstance().select(item);
            if (success)
            {
                mediaAdapter.notifyItemChanged(position);
            }
            else
            {
                showToast(String.format(getString(AppStrings.selectionLimit), maxCount));
            }
        }
        updateConfirmState();
    }

    @Override
    public void onMediaItemClick(View view, int position)
    {
        // 处理每个媒体项的点击事件
        MediaItem item = mediaList != null && position < mediaList.size() ? mediaList.get(position) : null;
        if (item ==null) return;

        if (item.getMediaType()== MediaItem.MediaType.VIDEO){
            // The preview gets the whole current folder plus the tapped position, so the user can
            // page through neighbours.
            MediaHolder.getInstance().setItems(mediaList);

            Intent i = new Intent(this, MediaPreviewActivity.class);
            i.putExtra("imagePosition", position);
            i.putExtra("imagePreModel", 1);

            try {
                startActivityForResult(i, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Only videos (above) and images are handled. Any other media type is ignored.
        if (item.getMediaType()!= MediaItem.MediaType.IMAGE){
            return;
        }

        // Single-select with cropping sends the image straight to a 400x400 rectangular crop,
        // returning under 2012. Otherwise the image opens in preview mode 1.
        if (PickerConfig.getInstance().isSingleSelect() && PickerConfig.getInstance().isCropEnabled()){
            CropImageHelper.fromUri(item.getUri())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setCropSize(400, 400)
                    .start(this, 2012);
        }else {
            MediaHolder.getInstance().setItems(mediaList);

            Intent i = new Intent(this, MediaPreviewActivity.class);
            i.putExtra("imagePosition", position);
            i.putExtra("imagePreModel", 1);

            try {
                startActivityForResult(i, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the preview: RESULT_OK means the user confirmed there, so the shared
        // selection is returned. Any other code reloads the folders so the grid reflects changes
        // made in the preview.
        if (requestCode == 1 ){
            if (resultCode == RESULT_OK) {
                finishWithSelection();
            }else {
                startLoader();
            }
        }else if (requestCode == 2012){
            CropImageView.CropResult result = CropImageHelper.getResult(data);
            if (resultCode == RESULT_OK){
                if (result == null || result.getUri() == null) return;
                // Asks the media scanner to index the cropped file before its URI is returned as
                // the only selection.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.getUri()));
                ArrayList<Uri> selection = new ArrayList<>();
                selection.add(result.getUri());
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("selected-media-uris", selection);
                setResult(RESULT_OK, intent);
                SelectionManager.getInstance().clear();
                finish();
            }else if (resultCode == 204){
                if (result == null || result.getUri() == null) return;
                TempFileUtils.saveCopy(this, result.getUri());
            }
        }
    }

    /**
     * Same cleanup as the cancel button, so leaving by Back returns RESULT_CANCELED with the
     * selection cleared.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        SelectionManager.getInstance().clear();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // 设置布局
        setContentView(LayoutIds.mediaPick);

        //获取配置信息
        loadConfig();

        // 初始化视图
        initViews();

        // 绑定事件
        bindListeners();

        //释放系列预览占用
        SelectionManager.getInstance().clear();
        // Resets the shared media cache along with the selection before the first load, so entries
        // left by an earlier preview are discarded.
        MediaCache.getInstance().reset();

        // 检查权限并加载媒体
        checkPermissionAndLoad();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Covers destruction before a load finishes. Any exception from getting or cancelling the
        // configured loader is logged, not propagated.
        loadingDialog.dismiss();
        try
        {

            PickerConfig.getInstance().getLoader().cancel();
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE)
        {
            // An empty grants array means the request was interrupted. Nothing is loaded and the
            // activity stays open.
            if (grantResults.length < 1)
            {
                return;
            }

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startLoader();
            }
            else
            {
                showToast(getString(AppStrings.permissionDenied));
                finish();
            }
        }
    }

    /**
     * Returning from preview can change the selection, so the grid marks and the confirm state are
     * redrawn on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mediaAdapter.notifyDataSetChanged();

        updateConfirmState();
    }
}
