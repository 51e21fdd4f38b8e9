/*
 * Supplies the image viewer's pages from ImageViewer's static lists. The count comes from
 * ImageViewer.getCount, and each page inflates view_pager and shows ImageViewer.getBit(position).
 * Tapping an image calls ImageViewer.setVisible to toggle the overlay bars. Pages are plain views
 * added to and removed from the container, and no pager state is saved or restored.
 */
package com.quaririo.ui;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.quaririo.maaltalk.R;

public class ImageViewerAdapter extends PagerAdapter {

    LayoutInflater inflater;
    private ImageView mImg;

    public ImageViewerAdapter(LayoutInflater inflater) {

        // 전달받은 LayoutInflater를 멤버변수로 전달
        this.inflater = inflater;
    }

    @Override
    public int getCount() {

        return ImageViewer.getCount();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {

        // instantiateItem returns the inflated view itself as the page key, so identity is the
        // match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View view = null;
        view = inflater.inflate(R.layout.view_pager, null);

        // mImg is overwritten for each page built, so it holds only the latest page's image view.
        mImg = view.findViewById(R.id.img_viewpager_childimage);
        Bitmap bit = ImageViewer.getBit(position);
        mImg.setImageBitmap(bit);
        mImg.setOnClickListener(mPagerListener);

        container.addView(view);

        return view;
    }

    private View.OnClickListener mPagerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageViewer.setVisible();
        }
    };

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Removes the view that instantiateItem returned for this page.
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(View arg0) {

    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View arg0) {

    }
}
