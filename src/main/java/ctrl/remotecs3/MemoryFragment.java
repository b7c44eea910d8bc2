/*
 * Shows either a sync button or the memory grid, chosen in onCreateView by whether
 * MainActivity.fahrstrasseById is empty; onActivityCreated, which relies on rootView from
 * onCreateView, registers the fragment with MainActivity and wires the matching controls. Tapping
 * a memory or calling selectMemory sends its id to cs2Client.triggerMemory and then calls
 * notifyNoConnection. setMemoryIcon lets outside code recolour an icon and store the new state in
 * its Memory.
 */
package ctrl.remotecs3;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.nio.ByteBuffer;

public class MemoryFragment extends Fragment {

	MemoryAdapter adapter = null;
	View rootView = null;
	
	public MemoryFragment () {
		rootView = null;
	}

	public void selectMemory (int memoryId) {
		MainActivity.backPressedOnce = false;
		if (memoryId != -1) {
			Memory memory = MainActivity.fahrstrasseById.get(String.valueOf(memoryId));
			if (memory!=null) {
				// ByteBuffer writes big-endian, so id 5 becomes {0, 0, 0, 5}.
				byte[] data = ByteBuffer.allocate(4).putInt(memory.getId()).array();
				if (getActivity()!=null) {
					((MainActivity)getActivity()).cs2Client.triggerMemory(data);				
				}
				if (getActivity()!=null) {
					((MainActivity)getActivity()).notifyNoConnection();
				}
			}
		}
	}

	public void setMemoryIcon (String memId, int status) {
		// memId must be numeric; other non-null text throws NumberFormatException. Ids never
		// rendered have no icon view and are skipped.
		if (memId != null && adapter != null && adapter.iconViews.containsKey(Integer.parseInt(memId))) {
			ImageView imgView = (ImageView) adapter.iconViews.get(Integer.parseInt(memId));
			if (imgView != null) {	
				// A status other than 0, 1 or 2 keeps the current image but is still stored in the
				// Memory.
				if (status == 0) {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.memory_white_icon));
				} else if (status == 1) {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.memory_green_icon));
				} else if (status == 2) {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.memory_yellow_icon));
				}
				adapter.notifyDataSetChanged();
				Memory mem = (Memory)imgView.getTag();
				if (mem!=null) {mem.setState(status);};
			}
		}
	}

	public void refreshAdapter () {
		if (adapter != null) {adapter.notifyDataSetChanged();}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity()==null) {
        	return;
        }
		((MainActivity)getActivity()).memoryFragment = this;

		// The presence of the sync button decides the branch, so the grid is wired only when the
		// inflated layout lacks it.
		View syncButton = rootView.findViewById(R.id.buttonSync);
		if (syncButton!=null) {
			Button buttonFirst = (Button) rootView.findViewById(R.id.buttonSync);
			buttonFirst.setText(getString(R.string.menu_reload_items));
			buttonFirst.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity()!=null) {
						((MainActivity)getActivity()).startSelectCs2();
					}
				}
			});
		}
		else {
	        GridView gridView = (GridView) rootView.findViewById(R.id.gridviewmem);
	        adapter = new MemoryAdapter(getActivity());
	        gridView.setAdapter(adapter);
	        
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					MainActivity.backPressedOnce = false;
					// id is the memory id from MemoryAdapter.getItemId, and -1 marks a position
					// past the end.
					if (id != -1) {
						Memory memory = MainActivity.fahrstrasseById.get(String.valueOf(id));
						if (memory!=null) {
							byte[] data = ByteBuffer.allocate(4).putInt(memory.getId()).array();
							((MainActivity)getActivity()).cs2Client.triggerMemory(data);
							((MainActivity)getActivity()).notifyNoConnection();
						}
					}
				}
			}); 
		}
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		if (MainActivity.fahrstrasseById.isEmpty()) {
			rootView = inflater.inflate(R.layout.sync_first, container, false);
		} else {
			rootView = inflater.inflate(R.layout.activity_memory, container, false);
		}
		// The retained fragment survives configuration changes, keeping fields such as adapter.
		setRetainInstance(true);
        return rootView;
    }
	
	
}
