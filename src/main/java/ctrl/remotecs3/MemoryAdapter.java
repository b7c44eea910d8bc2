/*
 * Feeds the memory grid from MainActivity.fahrstrasseById: the constructor snapshots its keys as
 * sorted integer ids, so position n shows the n-th smallest id, and entries added to the map later
 * appear only in a new adapter. Each cell is inflated fresh, named and coloured by its memory's
 * state, and its icon view is kept in iconViews under the memory id for
 * MemoryFragment.setMemoryIcon.
 */
package ctrl.remotecs3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MemoryAdapter extends BaseAdapter {
	
	private Context context;
	HashMap positionToId = new HashMap();
	HashMap iconViews = new HashMap();
	ArrayList memoryIds = new ArrayList();
	
	public MemoryAdapter (Context context) {
		this.context = context;
		for (String key : MainActivity.fahrstrasseById.keySet()){
			// Keys must parse as integers or this throws NumberFormatException; keys 12, 3 and 7
			// give ids [3, 7, 12].
			memoryIds.add(Integer.parseInt(key));
		}
		Collections.sort(memoryIds);
		int count = 0;
		for (Integer id : (ArrayList<Integer>)memoryIds){
			positionToId.put(count, id);
			count++;
		}
	}
	
	public int getCount() {		
		return memoryIds.size();
	}

	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the memory id, not the position, for the fragment's click handler; position 1
		// above gives 7, past the end gives -1.
		if (position < memoryIds.size()) {
			return ((Integer)memoryIds.get(position)).intValue();
		}
		return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(context, R.layout.memory_single_item, null);
        
		if (positionToId.containsKey(position) == false) {	
			return view;
		}
		
		Memory memory = MainActivity.fahrstrasseById.get(String.valueOf(memoryIds.get(position)));
		if (memory != null) {
	        String memTextName = "textMemName" + position;
	        // getIdentifier gives 0 when no id resource of that name exists, and that 0 becomes
	        // the view's id.
	        int memTextId = context.getResources().getIdentifier(memTextName, "id", "mjw.remotecs3");
	        TextView textView = (TextView) view.findViewById(R.id.textMemNameTemplate);
	        textView.setId(memTextId);
	        
	        String memImgName = "imgMemIcon" + position;
	        int memImgId = context.getResources().getIdentifier(memImgName, "id", "mjw.remotecs3");
	        ImageView imgView = (ImageView) view.findViewById(R.id.imgMemIconTemplate);
	        imgView.setId(memImgId);
	        
	        String memLayoutName = "memLayout" + position;
	        int memLayoutId = context.getResources().getIdentifier(memLayoutName, "id", "mjw.remotecs3");
	        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.memLayoutTemplate);
	        linearLayout.setId(memLayoutId);

			if (textView != null) {
				textView.setText(memory.getName());
			}
			
			if (imgView != null) {	
				// States other than 0, 1 or 2 keep the layout's own image.
				if (memory.getState() == 0) {
					imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.memory_white_icon));
				} else if (memory.getState() == 1) {
					imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.memory_green_icon));
				} else if (memory.getState() == 2) {
					imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.memory_yellow_icon));
				}
				
				imgView.setTag(memory);
				// Overwritten on every redraw, so it holds the last view built for each id.
				iconViews.put(memory.getId(), imgView);
			}
			view.setTag(memory);
		}
		return view;
	}

}
