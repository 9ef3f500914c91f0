/*
 * Shows images from a list of path strings, each loaded with Glide and center-cropped. addImages
 * appends to the list and clearImages empties it, each followed by a full refresh. Tapping an
 * image places the whole path list in the LApplication cache, sets viewerOpened, and opens
 * ActivityViewImage at the tapped index.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.ui.addentry.ActivityViewImage;
import in.fenridex.diarybook.util.LApplication;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter {
    final private Context context;
    final private LayoutInflater inflater;
    /**
     * Static, so it is shared by every ImageAdapter instance; it is set to true when the viewer is
     * launched and never cleared in this class.
     */
    public static boolean viewerOpened;

    private ArrayList<String> imagePaths = new ArrayList<>();

    public ImageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public ImageViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_image_view, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImageViewHolder) holder, position);
    }

    public void bindHolder(ImageViewHolder holder, int position) {
        Glide.with(context).load(imagePaths.get(position)).centerCrop().into(holder.imageView);
    }

    /**
     * Adds to the paths already held, so reloading the same set without clearImages first would
     * show duplicates.
     */
    public void addImages(ArrayList<String> imagePaths) {
        this.imagePaths.addAll(imagePaths);
        notifyDataSetChanged();
    }

    public void clearImages() {
        try {
            imagePaths.clear();
            notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        // Equivalent to size(); an empty list gives zero rows.
        return imagePaths.size() > 0 ? imagePaths.size() : 0;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener {

        private final ImageView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_pic);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (R.id.iv_pic == v.getId()) {
                // The whole list is cached before the activity starts, while the intent carries
                // only the tapped index, under position.
                LApplication.setCachedItems(imagePaths);
                viewerOpened = true;
                Intent i = new Intent(context, ActivityViewImage.class);
                i.putExtra("position", getAdapterPosition());
                context.startActivity(i);
            }
        }
    }
}
