/*
 * Presents the locos held in MainActivity.locoByName as a selectable list and hands the chosen one
 * to the control screen. onActivityCreated reads the address and section preferences, builds the
 * first list with an empty filter, installs the row click handler and then wires the search view,
 * whose text changes rebuild the list through loadLocos. Each row is backed only by a string,
 * either a loco name or a section title. Rows are told apart by lookup in locoByName and by
 * recorded header positions. A tap moves the loco to the front of MainActivity.lastUsedLocNames
 * before the selection is passed on.
 */
package ctrl.remotecs3;

import android.app.SearchManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SelectLocFragment extends ListFragment {

    /**
     * Replaced by a new instance on every loadLocos call; the list view is pointed at the newest
     * one.
     */
    private LocListAdapter adapter;
    /**
     * Controller address from the "cs2_ip" preference, defaulting to "Demo". It must be set before
     * loadLocos runs, because the adapter constructor hands it to a new IconLoader and getView
     * compares it to pick the icon source.
     */
    private String address;
    private boolean showLastUsed = true;
    private boolean showActive = true;

    /**
     * Views cached on each row through setTag. A loco row fills the first three fields and a
     * header row only separatorView, so the fields of the other kind stay null.
     */
    public static class LocViewHolder {
        public TextView nameView;
        public TextView descView;
        public ImageView iconView; // loco icon
        public TextView separatorView;
    }

    /**
     * Recreated by each LocListAdapter constructor, so every query also gets a fresh loader.
     */
    public IconLoader imageLoader;

    /**
     * Uses getView(), so it must run after the layout exists; onActivityCreated calls it last.
     * When the layout has no search view, no searchable info or query listener is attached.
     */
    private void setupSearch() {

        SearchView searchView = (SearchView) getView().findViewById(R.id.searchtextview);

        SearchManager searchManager = (SearchManager) getContext().getSystemService(getActivity().SEARCH_SERVICE);

        if (searchView != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(true);
        }

        // Both typing and submitting rebuild the whole adapter for the current text, so the list
        // follows every keystroke.
        SearchView.OnQueryTextListener t = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                loadLocos(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                loadLocos(query);
                return true;
            }
        };


        if (searchView != null) {
            searchView.setOnQueryTextListener(t);
        }



    }

    /**
     * Builds a fresh adapter for every query. With an empty filter the list has up to three
     * sections: locos with a speed above zero, the recently used names, then all names
     * sorted. With a filter only matching names from the sorted list appear, with no headers.
     */
    private void loadLocos(String filter) {
        // setFilter has to come before any add call, since each add method checks the filter text
        // at the moment it is called. With a non-empty filter the header, active and last-used
        // calls add nothing.
        adapter = new LocListAdapter();
        adapter.setFilter(filter);
        List<String> activeNames = new ArrayList<String>();
        for (String name : MainActivity.locoByName.keySet()) {
            DccPacket loco = MainActivity.locoByName.get(name);
            // A loco counts as active by its speed alone. The name stored is the one the packet
            // reports, which addActiveLoco then looks up again.
            if (loco.getSpeed() > 0) {
                activeNames.add(loco.getName());
            }
        }
        // The sort works on a copy, so the key set itself is left untouched.
        Set<String> names = MainActivity.locoByName.keySet();
        ArrayList<String> list = new ArrayList<String>(names);
        Collections.sort(list);

        // Each of the first two sections appears only when its preference allows it and it has at
        // least one entry.
        if (showActive && !activeNames.isEmpty()) {
            adapter.addSectionHeader(getString(R.string.select_loc_section_active_used));
            for (String name : activeNames) {
                adapter.addActiveLoco(name);
            }
        }
        if (showLastUsed) {
            List<String> last = MainActivity.lastUsedLocNames;
            if (!last.isEmpty()) {
                adapter.addSectionHeader(getString(R.string.select_loc_section_last_used));
                for (String name : last) {
                    adapter.addLastUsedLoco(name);
                }
            }
        }
        adapter.addSectionHeader(getString(R.string.select_loc_section_all));
        for (String name : list) {
            adapter.addFilteredLoco(name);
        }

        // Swapping in the new adapter replaces whatever the list showed before.
        setListAdapter(adapter);
    }

    /**
     * Reads a bundled asset under "demo/" and returns its bitmap, or null when the asset cannot be
     * opened, in which case the stack trace is only printed.
     */
    private Bitmap loadDemoImage(String name) {
        Bitmap bitmap = null;
        try {
            InputStream stream = getContext().getAssets().open("demo/"+name);
            Drawable drawable = Drawable.createFromStream(stream, null);
            stream.close();
            bitmap = ((BitmapDrawable) drawable).getBitmap();

            if (bitmap == null) {
                BitmapDrawable bmp = new BitmapDrawable();
                bitmap = bmp.getBitmap();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Backs the list with two structures: items holds every row's string in display order, and
     * separatorPositions holds the indexes of the rows that are section titles. Rows are only ever
     * appended, so a recorded index stays valid for the adapter's lifetime.
     */
    private class LocListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList items = new ArrayList(); // String
        private TreeSet separatorPositions = new TreeSet();
        private String filterText = "";

        public LocListAdapter() {
            inflater = LayoutInflater.from(getContext());
            imageLoader = new IconLoader(getContext(), address);
        }

        public void addActiveLoco(String name) {
            // Active locos only appear in the unfiltered view, and a name that locoByName no
            // longer knows is skipped.
            if (filterText.length()==0) {
                DccPacket l = MainActivity.locoByName.get(name);
                if (l != null) {
                    items.add(l.getName());
                    notifyDataSetChanged();
                }
            }
        }

        public void addFilteredLoco(String name) {
            if (filterText.length()>0) {
                // Matching is a case-insensitive substring test, so a filter "RA" keeps a name
                // such as "Rail 7".
                if (name.toLowerCase().contains(filterText.toLowerCase())) {
                    DccPacket l = MainActivity.locoByName.get(name);
                    if (l != null) {
                        items.add(l.getName());
                        notifyDataSetChanged();
                    }
                }
            } else {
                DccPacket l = MainActivity.locoByName.get(name); // add all
                if (l != null) {
                    items.add(l.getName());
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * The name is added exactly as stored in the last-used list, without checking that
         * locoByName still knows it.
         */
        public void addLastUsedLoco(String name) {
            if (filterText.length()==0) {
                items.add(name);
                notifyDataSetChanged();
            }
        }

        /**
         * The title's index is recorded right after it is appended. For example, appending a title
         * to a list of two rows records position 2, which getItemViewType then reports as type 1.
         */
        public void addSectionHeader(String name) {
            if (filterText.length()==0) {
                items.add(name);
                separatorPositions.add(items.size() - 1);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return (String)items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setFilter(String text) {
            filterText = text;
        }

        /**
         * Two row layouts exist: type 0 for a loco row and type 1 for a section title. ListView
         * only recycles a view into a row of the same type, so the holder read back from getTag
         * belongs to the matching layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return separatorPositions.contains(position) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            System.out.println("getView " + position + " " + convertView + " type = " + viewType);
            LocViewHolder holder;
            if (convertView == null) {
                holder = new LocViewHolder();
                switch (viewType) {
                    case 0:
                        convertView = inflater.inflate(R.layout.selectloc_item, null);
                        holder.nameView = (TextView)convertView.findViewById(R.id.textLocName);
                        holder.descView = (TextView)convertView.findViewById(R.id.textLocDesc);
                        holder.iconView = (ImageView)convertView.findViewById(R.id.imgLocIcon);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.selectloc_item_sep, null);
                        holder.separatorView = (TextView)convertView.findViewById(R.id.textSeparator);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (LocViewHolder) convertView.getTag();
            }
            // A row is treated as a loco when its string is a key in locoByName; otherwise it
            // falls to the header branch.
            DccPacket loco = MainActivity.locoByName.get(items.get(position));
            if (loco != null) {
                holder.nameView.setText(loco.getName());

                String type = getString(R.string.text_unknown);
                // The first matching protocol substring wins, tested in the order mm2, mfx, dcc. A
                // protocol containing none of them keeps the localized unknown text.
                if (loco.getProtocol().contains("mm2")) {
                    type = "MM2";
                } else if (loco.getProtocol().contains("mfx")) {
                    type = "MFX";
                } else if (loco.getProtocol().contains("dcc")) {
                    type = "DCC";
                }
                // Any non-empty traction marks a traction loco, and its label overrides the protocol type.
                if (loco.getTraction().length() > 0) {
                    type = "Traktion";
                }
                // The address part is left out for addresses of zero or below. An address of 3
                // yields " - ", then the localized address label, a colon and "3".
                String addr = (loco.getAddress()>0) ? " - " + getString(R.string.text_address) + ": " + String.valueOf(loco.getAddress()) : "";

                holder.descView.setText(getString(R.string.text_type) + ": " + type + addr);

                holder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // In demo mode icons come from bundled assets named after the loco icon.
                // Otherwise the image loader fetches them.
                if (address.compareTo("Demo") == 0) {
                    Bitmap bmp = loadDemoImage(loco.getIcon()+".png");
                    holder.iconView.setImageBitmap(bmp);
                } else {
                    imageLoader.display(loco.getIcon()+".png", holder.iconView);
                }
            } else {
                // Only header rows own a separatorView; other rows get no text set here.
                if (holder.separatorView != null) {
                    holder.separatorView.setText((String)items.get(position));
                }
            }
            return convertView;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        address = prefs.getString("cs2_ip", "Demo");
        showLastUsed = prefs.getBoolean("show_last_used_locos", true);
        // Both section switches default to shown when the preference has never been saved.
        showActive = prefs.getBoolean("show_active_locos", true);

        // An empty filter gives the full sectioned list on first display.
        loadLocos("");

        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        ListView.OnItemClickListener listener = new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id){
                // The loco is identified by the name text on the tapped row. When the row has no
                // such view, the tap is ignored.
                TextView t = (TextView) view.findViewById(R.id.textLocName);
                if (t != null) {
                    CharSequence s = t.getText();
                    DccPacket loco = MainActivity.locoByName.get(s.toString());
                    if (loco != null) {
                        // The loco's uid goes to the control fragment as a hex string,
                        // together with its name.
                        String value = CacheUtils.bytesToHex(loco.getUid());
                        String name = loco.getName();
                        List<String> last = MainActivity.lastUsedLocNames;
                        // Keeps the last-used list most-recent-first without duplicates. A name
                        // already present is taken out and reinserted at the front. For a new
                        // name, a list longer than seven entries first loses index 7, so a list of
                        // eight drops its eighth entry and is back at eight after the insert.
                        if (last.contains(name)) {
                            last.remove(name);
                        } else {
                            if (last.size() > 7) {
                                last.remove(7);
                            }

                        }
                        last.add(0, name);

                        // The flag chooses which of the activity's two control fragments receives
                        // the selection.
                        if (MainActivity.menuOnRight) {
                            ((MainActivity) getActivity()).controlFragmentTablet.selectLoco(value, name);
                        }
                        else {
                            ((MainActivity) getActivity()).controlFragment.selectLoco(value, name);
                        }

                        // On phones the control tab is brought to the front only when the activity
                        // has registered one. The sliding menu is closed afterwards either way.
                        if (!MainActivity.isTablet && ((MainActivity)getActivity()).tabIndexByName.containsKey("Control")) {
                            ((MainActivity) getActivity()).tabHost.setCurrentTabByTag("control1");
                        }

                        ((MainActivity)getActivity()).slidingMenu.showContent(false);
                    }
                }
            }
        };
        listView.setOnItemClickListener(listener);
        setupSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_loc_fragment_list, null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search menu is inflated into the given menu each time it is prepared.
        getActivity().getMenuInflater().inflate(R.menu.search_menu, menu);
        menu.findItem(R.id.menu_search);

        super.onPrepareOptionsMenu(menu);
    }
}
