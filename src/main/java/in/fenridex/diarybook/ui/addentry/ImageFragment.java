package in.fenridex.diarybook.ui.addentry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import in.fenridex.diarybook.util.LApplication;

// One page of ActivityViewImage: the cached image at its position, full screen
public class ImageFragment extends Fragment {

    // While true, ActivityViewImage leaves the lock alone when paused (it resets the flag on resume)
    public static boolean skipLockOnPause;

    public static Fragment newInstance(int position) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int position = getArguments().getInt("position", 0);
        Glide.with(this).load(LApplication.getCachedItems().get(position)).into(imageView);
        return imageView;
    }
}
