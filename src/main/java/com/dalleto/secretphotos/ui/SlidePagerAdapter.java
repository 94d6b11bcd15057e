/*
 * Serves one page per layout id to a ViewPager, inflating each page when it is requested and
 * removing it when it is destroyed.
 */
package com.dalleto.secretphotos.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class SlidePagerAdapter extends PagerAdapter {

	private Context context;
	private LayoutInflater inflater;
	private int[] layoutIds;
	
	public SlidePagerAdapter(Context context, int[] layoutIds) {
		
		
		this.context = context;
		// Cloned so later changes to the caller's array do not change the pages or their count.
		this.layoutIds = layoutIds.clone();
	}
	
	@Override
	public int getCount() {
		
		return layoutIds.length;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the view is added to the container explicitly on the next
		// line.
		View pageElement = inflater.inflate(layoutIds[position], container, false);
		container.addView(pageElement);
		
		return pageElement;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		container.removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View current, Object object) {
		
		// Pages are the views themselves, so an identity comparison matches a page to its key.
		return current == object;
	}

}
