/*
 * Pages through media items that MediaPickActivity places in the MediaHolder singleton, opening at
 * the "imagePosition" extra. Each page change refreshes the "n/total" indicator, the crop button
 * (hidden for videos), the select icon (multi-select only) and the bottom bar. Selection changes
 * go directly to the shared SelectionManager, so returning RESULT_OK lets the picker finish with
 * that selection. Crop results come back under request 2012 and are inserted as new items before
 * the current page. Tapping the media toggles both bars.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Locale;

import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.ColorRes;
import org.syvarel.hybridx.DrawableRes;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.utils.TempFileUtils;
import org.syvarel.hybridx.views.d.c.MediaItem;
import org.syvarel.hybridx.views.e.b.PreviewPagerAdapter;
import org.syvarel.hybridx.views.e.e.MediaCache;
import org.syvarel.hybridx.views.e.e.PickerConfig;
import org.syvarel.hybridx.views.e.e.SelectionManager;
import org.syvarel.hybridx.views.e.g.MediaHolder;
import org.syvarel.hybridx.views.imagecropper.CropImageHelper;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.mediapicker.view.HackyViewPager;

public class MediaPreviewActivity extends Activity {
    private View topBar;
    private View backButton;
    private TextView pageIndicator;
    private TextView confirmButton;
    private HackyViewPager viewPager;
    private View bottomBar;
    private LinearLayout cropLayout;
    private LinearLayout selectLayout;
    private ImageView selectIcon;


    /**
     * Read from the "imagePosition" extra. It is also used to label the indicator before any page
     * change.
     */
    private int initialPosition = 0;
    /**
     * Read from "imagePreModel": the picker sends 1 for a grid tap and 2 when previewing its
     * selection.
     */
    private int sourceMode = 1;

    private List<MediaItem> previewList;
    private PreviewPagerAdapter pagerAdapter;
    /**
     * Toggled by each tap on the media. While true, the top bar is hidden, and updateBottomBar
     * hides the bottom bar.
     */
    private boolean chromeHidden = false;

    /**
     * In single-select mode confirm is always enabled, because onConfirmClick selects the current
     * page itself. In multi-select, a count above the limit leaves the button unchanged.
     */
    private void updateConfirmButton() {
        if (PickerConfig.getInstance().isSingleSelect()) {
            confirmButton.setEnabled(true);
            confirmButton.setText(getString(AppStrings.confirm));
        } else {
            int totalCount = SelectionManager.getInstance().getLimit();
            int selectedCount = SelectionManager.getInstance().getCount();
            if (selectedCount == 0) {
                confirmButton.setEnabled(false);
                confirmButton.setText(getString(AppStrings.confirm));
            } else if (selectedCount <= totalCount) {
                confirmButton.setEnabled(true);
                confirmButton.setText(String.format(getString(AppStrings.confirmCount), selectedCount, totalCount));
            }
        }
    }

    /**
     * A cancelled result makes MediaPickActivity reload its folders instead of finishing.
     */
    private void onBackClick(View v) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void updateBottomBar(MediaItem item) {
        // && binds before ||: the bar hides when chrome is hidden, or when in single-select mode
        // on a video.
        if (chromeHidden || PickerConfig.getInstance().isSingleSelect() && item.getMediaType() == MediaItem.MediaType.VIDEO) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In single-select mode, the item on screen is selected before returning RESULT_OK, so the
     * picker's finishWithSelection includes it. The select result is only logged.
     */
    private void onConfirmClick(View v) {
        Intent intent = new Intent();
        if (PickerConfig.getInstance().isSingleSelect()) {
            if (previewList != null && previewList.size() > 0) {
                int currentPosition = viewPager.getCurrentItem();
                boolean addSuccess = SelectionManager.getInstance().select(previewList.get(currentPosition));
                Log.d("MediaPreviewActivity", "SingleSelectionModel pre :addSuccess =" + addSuccess);
            }
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Videos are ignored. An image goes to the 400x400 rectangular cropper, and its result comes
     * back through onActivityResult under 2012.
     */
    private void onCropClick(View v) {
        int position = viewPager.getCurrentItem();
        MediaItem item = previewList.get(position);
        if (item.getMediaType() == MediaItem.MediaType.IMAGE) {
            CropImageHelper.fromUri(item.getUri())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setCropSize(400, 400)
                    .start(this, 2012);
        }

    }

    private void onSelectClick(View v) {
        // Same limit handling as the grid: false from select shows the limit toast with
        // SelectionManager's limit.
        boolean addSuccess = SelectionManager.getInstance().select(previewList.get(viewPager.getCurrentItem()));
        if (addSuccess) {
            updateSelectIcon(previewList.get(viewPager.getCurrentItem()));
            updateConfirmButton();
        } else {
            showToast(String.format(getString(AppStrings.selectionLimit), SelectionManager.getInstance().getLimit()));
        }
    }

    private void updateCropVisibility(MediaItem item) {
        if (item.getMediaType() == MediaItem.MediaType.VIDEO) {
            cropLayout.setVisibility(View.GONE);
        } else {
            cropLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon shows whether the item is currently in SelectionManager. Single-select mode hides
     * the whole select control.
     */
    private void updateSelectIcon(MediaItem item) {
        if (PickerConfig.getInstance().isSingleSelect()) {
            selectLayout.setVisibility(View.GONE);
        } else {
            selectLayout.setVisibility(View.VISIBLE);
            if (SelectionManager.getInstance().isSelected(item)) {

                selectIcon.setImageDrawable(getResources().getDrawable(DrawableRes.checked));
            } else {
                selectIcon.setImageDrawable(getResources().getDrawable(DrawableRes.unchecked));
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2012) {
            CropImageView.CropResult result = CropImageHelper.getResult(data);
            if (resultCode == RESULT_OK) {
                if (result == null || result.getUri() == null) return;
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.getUri()));
                // The cropped copy keeps the original's date taken and duration and is inserted at
                // the current index. Example: cropping page 3 of 5 (index 2) puts the copy at
                // index 2, shifts the original to 3, and the indicator reads "3/6".
                int position = viewPager.getCurrentItem();
                MediaItem originItem = previewList.get(position);
                MediaItem newItem = new MediaItem();
                newItem.setUri(result.getUri());
                newItem.setDateTaken(originItem.getDateTaken());
                newItem.setDuration(originItem.getDuration());

                // Also recorded in the shared MediaCache, in addition to this list.
                MediaCache.getInstance().getItems().add(newItem);
                previewList.add(position, newItem);
                pagerAdapter.notifyDataSetChanged();
                // The index does not change, so no page-change callback can be relied on. The
                // indicator and controls are refreshed here directly.
                viewPager.setCurrentItem(position, false);
                if (PickerConfig.getInstance().isSingleSelect()) {
                    pageIndicator.setText(String.format(Locale.US, "%d/%d", position + 1, previewList.size()));
                } else {
                    pageIndicator.setText(String.format(Locale.US, "%d/%d", position + 1, previewList.size()));
                    updateSelectIcon(newItem);
                    updateConfirmButton();
                }
            }else if (resultCode == 204 ||resultCode == Activity.RESULT_CANCELED ){
                if (result == null || result.getUri() == null) return;
                TempFileUtils.saveCopy(this, result.getUri());
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(LayoutIds.mediaPreview);

        topBar = findViewById(IdRes.topBar);

        topBar.setBackgroundResource(ColorRes.previewBarBackground);
        backButton = findViewById(IdRes.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });
        pageIndicator = findViewById(IdRes.title);
        confirmButton = findViewById(IdRes.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick(v);
            }
        });
        viewPager = findViewById(IdRes.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setText(String.format(Locale.US, "%d/%d", position + 1, previewList.size()));
                MediaItem item = previewList.get(position);

                updateCropVisibility(item);
                updateSelectIcon(item);
                updateBottomBar(item);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bottomBar = findViewById(IdRes.bottomBar);
        cropLayout = findViewById(IdRes.cropLayout);
        cropLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCropClick(v);
            }
        });
        selectLayout = findViewById(IdRes.selectLayout);
        selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectClick(v);
            }
        });
        selectIcon = findViewById(IdRes.selectIcon);


        // The picker must fill MediaHolder before launching this activity. The list must be
        // non-empty with initialPosition in range, since get() below has no bounds check.
        previewList = MediaHolder.getInstance().getItems();
        initialPosition = getIntent().getIntExtra("imagePosition", 0);
        sourceMode = getIntent().getIntExtra("imagePreModel", 1);

        pageIndicator.setText(String.format(Locale.US, "%d/%d", initialPosition + 1, previewList.size()));
        pagerAdapter = new PreviewPagerAdapter(this, previewList);
        pagerAdapter.setListener(new PreviewPagerAdapter.Listener() {
            @Override
            public void onMediaTap(View view, int position) {
                // Each tap flips the chrome: the top bar is toggled here, and the bottom bar
                // follows through updateBottomBar.
                chromeHidden = !chromeHidden;
                topBar.setVisibility(chromeHidden ? View.GONE : View.VISIBLE);
                updateBottomBar(previewList.get(position));

            }

            @Override
            public void onVideoClick(View view, int position) {
                // Builds a content URI from the item's media id under the external video
                // collection. It grants read and write on that URI to every app that resolves the
                // view intent, then starts the viewer. The item comes from the pager's current
                // page, not the passed position.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                MediaItem item = previewList.get(viewPager.getCurrentItem());
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + item.getMediaId());
                intent.setDataAndType(uri, "video/*");

                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                startActivity(intent);
            }
        });

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(initialPosition);

        // Controls are set here directly for the opening page, before any page change has
        // occurred.
        MediaItem item = previewList.get(initialPosition);
        updateSelectIcon(item);
        updateConfirmButton();
        updateCropVisibility(item);
        updateBottomBar(item);
    }
}
