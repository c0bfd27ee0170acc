/*
 * Supplies a pager with exactly three pages whose layouts are looked up by resource name at run
 * time: position 0 is the timer layout, 1 the stopwatch and 2 the alarms. Each page view serves as
 * its own key. instantiateItem adds the inflated view to the pager and returns it,
 * isViewFromObject compares by identity, and destroyItem removes that same view.
 */
package simply.made.simpletimer;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A {@link PagerAdapter} that inflates the timer, stopwatch and alarms
 * layouts as its three pages.
 */

class MyPagerAdapter extends PagerAdapter
{
		Activity act;
		/**
		 * Static, so it is shared by all adapters: each constructor resets it to zero and every
		 * inflated page adds one, so it counts the pages built since the most recent adapter was
		 * made.
		 */
		public static int count;
		
        MyPagerAdapter(Activity act)
        {
        		this.act = act;
        		count = 0;
                Log.i("DBG", "check");
        }

        @Override
        public int getCount() {
                return 3;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int resId = 0;
        switch (position) {
            case 0:
                
                    resId = act.getResources().getIdentifier("timer", "layout", act.getPackageName()); 
                   
                break;
            case 1:
                
                    resId = act.getResources().getIdentifier("stopwatch", "layout", act.getPackageName());
                
                break;
            case 2:
                
                    resId = act.getResources().getIdentifier("alarms", "layout", act.getPackageName());
                
                break;
        }

        Log.i("DBG", "pos = " + position);
        View view = inflater.inflate(resId, null);

        ((ViewPager) collection).addView(view, 0);
        
        count++;

        return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
                // The page's view leaves the pager, so a re-created page does not pile up on it.
                Log.i("DBG", "destroyItem");
                ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
                return view == object;
        }

        @Override
        public Parcelable saveState() {
                // Returning null means the adapter keeps no saved state across recreation.
                return null;
        }
}
