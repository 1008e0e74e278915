/*
 * Lets the user pick images from the external media store and returns their file paths. onCreate
 * resolves its layout and views by resource name, binds a grid adapter to mData and starts the
 * LOADER_ALL cursor loader, whose results refill mData newest first. Tapping a cell toggles the
 * image in mResultData and rebinds the grid, which also updates the selection counter and the send
 * button. Send returns the chosen paths with RESULT_OK, while close and back return
 * RESULT_CANCELED.
 */
package com.renvanex.cs;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.cs.common.ResourceManger;
import com.renvanex.cs.entity.Image;
import com.renvanex.cs.ui.PickImageView;
import com.renvanex.cs.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PickPhotoActivity extends Activity implements View.OnClickListener {


    /**
     * Result extra holding an ArrayList<String> of the chosen file paths.
     */
    public static final String PICK_IMAGE_KEY = "pickphotoactivity_images";

    public static final int LOADER_ALL = 0;// 获取全部图片
    /**
     * Only LOADER_ALL is started here; LOADER_CATEGORY needs a bundle carrying LOADER_KEY_PATH.
     */
    public static final int LOADER_CATEGORY = 1;// 获取某个文件夹下的图片
    public static final String LOADER_KEY_PATH = "path";

    private ImageView closeIv;
    private TextView tvSend;
    private TextView tvSelectNum;
    private GridView gvPhotoPick;
    /**
     * The adapter holds this same list, so onLoadFinished refills it in place and only needs
     * notifyDataSetChanged.
     */
    private List<Image> mData = new ArrayList<Image>();
    private PickPhotoAdapter mAdapter;
    /**
     * Chosen images in tap order, which becomes the order of the returned paths.
     */
    private List<Image> mResultData = new ArrayList<Image>();
    private ArrayList<String> mResultPaths = new ArrayList<String>();
    private Button btnPickPhotoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids are looked up by name at run time rather than through R fields.
        setContentView(ResourceManger.getId(this,"R.layout.bfcs_activit_pickphoto"));
        closeIv = findViewById(ResourceManger.getId(this,"R.id.closeIv"));
        closeIv.setOnClickListener(this);
        tvSend = findViewById(ResourceManger.getId(this,"R.id.tvSend"));
        tvSend.setOnClickListener(this);
        tvSelectNum = findViewById(ResourceManger.getId(this,"R.id.tvSelectNum"));
        gvPhotoPick = findViewById(ResourceManger.getId(this,"R.id.gvPhotoPick"));
        mAdapter = new PickPhotoAdapter(this, mData);
        gvPhotoPick.setAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ALL, null, mLoaderCallback);
    }

    private class PickPhotoAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Image> mDataRef;
        private Context mContext;

        /**
         * Keeps the caller's list reference, not a copy.
         */
        public PickPhotoAdapter(Context context, List<Image> data) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            mDataRef = data;
        }

        public void setData(List<Image> data) {
            mDataRef = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDataRef.size();
        }

        @Override
        public Image getItem(int position) {
            return mDataRef.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mDataRef.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Image image = mDataRef.get(position);
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; the holder caches the
            // PickImageView so later binds skip findViewById.
            if (convertView == null) {

                convertView = inflater.inflate(ResourceManger.getId(mContext,"R.layout.bfcs_view_item_pick_photo"), null);

                PickImageView pvViewItem = convertView
                        .findViewById(ResourceManger.getId(mContext,"R.id.pvViewItem"));
                holder = new ViewHolder();
                holder.ivPhoto = pvViewItem;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Selection is recomputed on every bind because a recycled view may have shown another
            // image.
            final boolean selected = mResultData.contains(image);

            holder.ivPhoto.setSelected(selected);

            // Set anew on each bind so the listener's captured image matches this position.
            holder.ivPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles membership; rebinding all visible rows then redraws their selection
                    // and the counter below.
                    boolean selected = mResultData.contains(image);
                    if (selected) {
                        mResultData.remove(image);
                    } else {
                        mResultData.add(image);
                    }
                    v.setSelected(!selected);
                    notifyDataSetChanged();
                }
            });

            // The counter and send button are refreshed only while rows bind: choosing three
            // images shows "3" and enables send, and clearing them hides the count and disables
            // send.
            if (mResultData.isEmpty()) {
                tvSelectNum.setVisibility(View.INVISIBLE);
                tvSend.setEnabled(false);
            } else {
                tvSelectNum.setText("" + mResultData.size());
                tvSelectNum.setVisibility(View.VISIBLE);
                tvSend.setEnabled(true);
            }

            ImageLoader.getInstance().load(holder.ivPhoto, image.path);

            return convertView;
        }
    }

    private static class ViewHolder {
        public ImageView ivPhoto;
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Column order matters: index 0 is the file path, 1 the display name and 2 the date added,
        // which is used both for sorting and for Image.
        private final String[] IMAGE_PROJECTION = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media._ID};

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == LOADER_ALL) {
                // Every external image, newest first by date added.
                return new CursorLoader(PickPhotoActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_PROJECTION, null, null, IMAGE_PROJECTION[2] + " DESC");
            } else if (id == LOADER_CATEGORY) {
                // Matches paths that contain the folder text anywhere, so "DCIM" selects any image
                // whose path includes DCIM.
                return new CursorLoader(PickPhotoActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_PROJECTION, IMAGE_PROJECTION[0] + " like ?",
                        new String[]{"%" + args.getString(LOADER_KEY_PATH) + "%"}, IMAGE_PROJECTION[2] + " DESC");
            }
            // Any other id gets no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Each delivery replaces mData, so a reload after the media store changes lists every
            // image once.
            if (data != null) {
                mData.clear();
                int count = data.getCount();
                // The count check keeps an empty cursor from being read; moveToFirst positions the
                // cursor before the do-while reads the first row.
                if (count > 0) {
                    data.moveToFirst();
                    do {
                        String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                        String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                        long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                        Image image = new Image(path, name, dateTime);
                        System.out.println("image:" + image);
                        mData.add(image);
                    } while (data.moveToNext());
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        // Nothing to release here: mData holds Image objects built from the cursor, not the cursor
        // itself.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Copies paths in selection order; for example, tapping b and then a returns [b, a].
     */
    private void setResultOk() {
        for (Image image : mResultData) {
            mResultPaths.add(image.path);
        }
        Intent intent = new Intent();
        intent.putExtra(PICK_IMAGE_KEY, mResultPaths);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity with the ones bound in onCreate.
        if (v == closeIv) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == tvSend) {
            setResultOk();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED before the default handling finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
