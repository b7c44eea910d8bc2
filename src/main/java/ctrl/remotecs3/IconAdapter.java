/*
 * Decodes the 32 bundled function icons f0 to f31 once, on the constructing thread, and serves
 * them to a grid as image views. getCount trims trailing slots whose decode gave null, and getView
 * indexes the public icons array directly by position, so the grid shows slots 0 up to the last
 * decoded icon. Items carry no object or id: getItem is null and getItemId is 0, so click handlers
 * have only the position to go on.
 */
package ctrl.remotecs3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class IconAdapter extends BaseAdapter {
	
	private Context context;
    /**
     * Fixed at 32 slots to match the resources f0 to f31 and the bounds in getCount; growing it
     * means changing both.
     */
    public Bitmap[] icons={null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,
                           null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};

	public IconAdapter (Context context) {
		this.context = context;
        // BitmapFactory.decodeResource returns null when a resource cannot be decoded, leaving
        // that slot null.
        this.icons[0]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f0);
        this.icons[1]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f1);
        this.icons[2]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f2);
        this.icons[3]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f3);
        this.icons[4]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f4);
        this.icons[5]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f5);
        this.icons[6]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f6);
        this.icons[7]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f7);
        this.icons[8]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f8);
        this.icons[9]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f9);
        this.icons[10]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f10);
        this.icons[11]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f11);
        this.icons[12]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f12);
        this.icons[13]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f13);
        this.icons[14]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f14);
        this.icons[15]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f15);
        this.icons[16]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f16);
        this.icons[17]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f17);
        this.icons[18]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f18);
        this.icons[19]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f19);
        this.icons[20]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f20);
        this.icons[21]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f21);
        this.icons[22]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f22);
        this.icons[23]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f23);
        this.icons[24]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f24);
        this.icons[25]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f25);
        this.icons[26]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f26);
        this.icons[27]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f27);
        this.icons[28]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f28);
        this.icons[29]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f29);
        this.icons[30]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f30);
        this.icons[31]=BitmapFactory.decodeResource(context.getResources(), R.drawable.f31);
	}

	public int getCount() {
        // Counts down from 32 past trailing null slots and stops at the first bitmap, so a null in
        // the middle still counts: if only f30 and f31 are null the count is 30, if f10 alone is
        // null it stays 32.
        int count=32;
        for (int i=32-1; i>=0; i--) {
            if (this.icons[i]==null) {
                count--;
            }
            else {
                break;
            }
        }
        return count;
	}

	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView imageView;
		// A new view is built only when the grid has none to recycle; a recycled one is assumed to
		// be an ImageView made here and just gets its bitmap replaced.
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setPadding(0, 0, 0, 0);
		} else {
			imageView = (ImageView) convertView;
		}

        // A null slot below the count shows an empty image.
        imageView.setImageBitmap(this.icons[position]);
		return imageView;
	}   
}
