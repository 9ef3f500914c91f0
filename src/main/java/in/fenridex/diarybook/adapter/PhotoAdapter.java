/*
 * Backs a list of image file paths that ends in an "Add more" entry drawn as an add button.
 * addImages appends paths up to a total of 25 entries. The close icon removes a path after a
 * confirmation dialog and deletes the file. Tapping a photo caches the list in LApplication and
 * opens ActivityViewImage, and the add icon calls back to the host. listChanged and viewerOpened
 * are public flags the host can read after these actions.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.bumptech.glide.Glide;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.ui.addentry.ActivityViewImage;
import in.fenridex.diarybook.util.LApplication;

import java.io.File;
import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ImageViewHolder> {

    private final Context context;
    private final PhotoListener listener;
    private final LayoutInflater inflater;

    /**
     * Set true when an image is removed; nothing here resets it.
     */
    public boolean listChanged;
    public boolean viewerOpened;

    /**
     * Paths in display order. Whenever the list holds fewer than 25 entries after addImages, its
     * last element is the "Add more" entry. getImagePaths returns this same list, entry included.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Used only by onTouch to start a drag, so it must be set through setItemTouchHelper before a
     * touch reaches onTouch.
     */
    private ItemTouchHelper itemTouchHelper;

    public PhotoAdapter(Context context, PhotoListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public ImageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LApplication.getLightDark() == 1 ? inflater.inflate(R.layout.item_image, parent, false) :
                inflater.inflate(R.layout.item_image_night, parent, false);
        return new ImageViewHolder(view);
    }

    public void bindHolder(ImageViewHolder holder, int position) {
        // The add button is recognized only at the last position; an "Add more" string anywhere
        // else is loaded as a path.
        if (position == imagePaths.size() - 1 && imagePaths.get(position).equals("Add more")) {
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.closeIcon.setVisibility(View.GONE);
        } else {
            holder.addIcon.setVisibility(View.GONE);
            holder.closeIcon.setVisibility(View.VISIBLE);
            Glide.with(context).load(imagePaths.get(position)).centerCrop().into(holder.photo);
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void addImages(ArrayList<String> imagePaths) {

        try {
            // The trailing "Add more" entry is dropped first so that new paths go before it. On an
            // empty list, get(-1) throws and the catch skips this step.
            if (this.imagePaths.get(this.imagePaths.size() - 1).equals("Add more")) {
                this.imagePaths.remove(this.imagePaths.size() - 1);
            }
        } catch (Exception e) {
        }

        for(String path : imagePaths) {
            // The cap counts every entry. Once it is reached, onLimitReached fires once and the
            // remaining paths are dropped. For example, with 23 photos plus "Add more", adding 5
            // paths removes the entry, adds 2 paths to reach 25, then stops.
            if (this.imagePaths.size() >= 25) {
                listener.onLimitReached();;
                break;
            }
            this.imagePaths.add(path);
        }

        // The add entry is put back only below the cap, so a full list of 25 photos has no add
        // button.
        if (this.imagePaths.size() < 25)
            this.imagePaths.add("Add more");

        notifyDataSetChanged();
    }


    // Callbacks from the image list to its host
    public interface PhotoListener {
        void onImageRemoved();
        void onAllImagesRemoved();
        void onAddImagesClicked();
        void onLimitReached();
    }

    @Override
    public int getItemCount() {
        return imagePaths.size() > 0 ? imagePaths.size() : 0;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {

        private final ImageView photo;
        private final ImageView closeIcon;
        private final ImageView addIcon;

        ImageViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.iv_pic);
            addIcon = itemView.findViewById(R.id.iv_add);
            closeIcon = itemView.findViewById(R.id.iv_close);
            photo.setOnClickListener(this);
            closeIcon.setOnClickListener(this);
            addIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (R.id.iv_close == v.getId()) {
                AlertDialog.Builder builder;
                if (1 == LApplication.getLightDark()) {
                    builder = new AlertDialog.Builder(context, R.style.AlertDialogLight);
                } else {
                    builder = new AlertDialog.Builder(context, R.style.AlertDialogDark);
                }

                builder.setMessage(context.getString(R.string.confirm_remove_image));
                builder.setPositiveButton(context.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The path is read before removal because removing the entry shifts the
                        // later entries down.
                        String path = imagePaths.get(getAdapterPosition());

                        imagePaths.remove(getAdapterPosition());
                        listener.onImageRemoved();
                        listChanged = true;

                        // The file on disk is deleted after the list entry is gone; any exception
                        // from this is caught.
                        try {
                            File file = new File(path);
                            file.delete();
                        } catch (Exception e) {
                        }

                        // If a size of 1 remains, the single entry is taken to be "Add more"; it
                        // is removed as well, leaving the list empty, and the host is told every
                        // image is gone.
                        if (1 == imagePaths.size()) { // only the "Add more" item is left
                            imagePaths.remove(0);
                            notifyItemRemoved(1);
                            listener.onAllImagesRemoved();
                        }

                        notifyItemRemoved(getAdapterPosition());

                        // This restores the add button when a full list shrinks. For example, 25
                        // photos with no add entry drop to 24 with a photo last, so "Add more" is
                        // appended as the 25th entry.
                        if (24 == imagePaths.size() &&
                                !imagePaths.get(imagePaths.size() - 1).equals("Add more")) {
                            imagePaths.add("Add more");
                            notifyItemInserted(imagePaths.size() - 1);
                        }
                    }
                });

                builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
                builder.show();

            } else if (R.id.iv_pic == v.getId()) {
                // The viewer receives the whole list through the LApplication cache, add entry
                // included, and the tapped index through the "position" extra.
                LApplication.setCachedItems(imagePaths);
                viewerOpened = true;
                Intent intent = new Intent(context, ActivityViewImage.class);
                intent.putExtra("position", getAdapterPosition());
                context.startActivity(intent);
            } else if (R.id.iv_add == v.getId()) {
                listener.onAddImagesClicked();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press starts a drag through itemTouchHelper, and a release is forwarded as a
            // click. Returning false leaves the event unconsumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    itemTouchHelper.startDrag(this);
                    break;

                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
            }

            return false;
        }
    }
}
