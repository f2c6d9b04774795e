/*
 * Shows crimes grouped by street in an expandable RecyclerView, with one group per street and one
 * child per crime category on that street. Crime lists arrive as a ShowCrimeInfoEvent on the
 * default EventBus. showCrimeInfo hands each list to CrimeDataProvider.Refresh, which rebuilds and
 * sorts Street and Crime objects, and StreetAdapter reads them through that provider for the
 * expandable item manager. The fragment instance is retained, listens to the bus only between
 * onStart and onStop, and saves scroll and expand state in onPause so onResume and CallAfterViews
 * can restore them. The host activity must implement Callbacks, which is told once the first
 * street has been expanded.
 */
package uk.co.zenlerix.crime;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.zenlerix.crime.cluster.CrimeItem;
import uk.co.zenlerix.crime.helpers.Utils;
import uk.co.zenlerix.crime.widget.DividerItemDecoration;
import uk.co.zenlerix.crime.widget.ExpandableItemIndicator;
import uk.co.zenlerix.crime.widget.SpacesItemDecoration;
import uk.co.zenlerix.crime.widget.dialogOutcomes;

/*
 This fragment is used to display the current street/crime info in a RecyclerView.
 */
@EFragment(R.layout.frag_crimeinfo)
public class fragCrimeInfo extends Fragment {

    private static final String TAG = fragCrimeInfo.class.getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached;
     * the delayed runnable in showCrimeInfo checks for that.
     */
    private Callbacks callBacks;

    @ViewById(android.R.id.list)
    RecyclerView list;
    /**
     * Wrapper built by the expandable item manager around _adp; this, not _adp, is what the list
     * shows, so it is the one released in onDestroyView.
     */
    private RecyclerView.Adapter _wrappedAdapter;

    @InstanceState
    Parcelable listState;
    /**
     * Expand and collapse state captured in onPause and passed to the
     * RecyclerViewExpandableItemManager constructor in CallAfterViews, so groups reopen as they
     * were; it is null on a first start.
     */
    @InstanceState
    Parcelable expandState;

    /**
     * Created once in onCreate; because the instance is retained it outlives view recreation, and
     * each event refills its provider rather than replacing it.
     */
    private StreetAdapter _adp;
    private RecyclerViewExpandableItemManager _expandableItemManager;

    /**
     * Message carrying a crime list; Raise posts it to the default bus, and subscribers receive it
     * on the main thread.
     */
    public static class ShowCrimeInfoEvent {
        private final List<CrimeItem> _crimes;

        public ShowCrimeInfoEvent(List<CrimeItem> crimes){
            this._crimes = crimes;
        }

        public List<CrimeItem> getCrimes(){
            return this._crimes;
        }

        public static void Raise(List<CrimeItem> crimes){
            EventBus.getDefault().post(new ShowCrimeInfoEvent(crimes));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showCrimeInfo(final ShowCrimeInfoEvent e) {
        // Groups are collapsed before the refresh because expanded positions refer to the old
        // streets, which Refresh discards.
        _expandableItemManager.collapseAll();
        _adp.getProvider().Refresh(e.getCrimes());
        _adp.notifyDataSetChanged();

            // After sorting, group 0 is the street whose name sorts first; an empty list expands
            // nothing and does not notify the host.
            if (_adp.getGroupCount() > 0) {
                _expandableItemManager.expandGroup(0);
                if (getView() != null) {
                    // The host is told the list is ready 300 ms later, and only while a view
                    // exists and the fragment is still attached then.
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callBacks != null)
                                callBacks.NotifyCrimeListReady();
                        }
                    }, 300);
                }
            }
    }

    public interface Callbacks {
        void NotifyCrimeListReady();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Fails fast when the host cannot receive NotifyCrimeListReady.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callBacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callBacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, and with it _adp and its data, across configuration changes; only the
        // view is rebuilt, so onCreate is not run again then.
        setRetainInstance(true);
        _adp = new StreetAdapter(new CrimeDataProvider(new ArrayList<CrimeItem>()));

    }

    @Override
    public void onStart() {super.onStart(); 
    // Registering here and unregistering in onStop means events posted while the fragment is
    // stopped are not delivered to it.
    EventBus.getDefault().register(this);}

    @Override
    public void onResume() {
        super.onResume();
        if (listState != null) {
            list.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A failure while reading the expand state is printed and swallowed, so the scroll state
        // below is still saved.
        try {
            if (_expandableItemManager != null) {
                expandState = _expandableItemManager.getSavedState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        listState = list.getLayoutManager().onSaveInstanceState();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and animator and dropping the list lets the old view tree be
        // collected while this retained fragment lives on.
        if (list != null) {
            list.setItemAnimator(null);
            list.setAdapter(null);
            list = null;
        }

        if (_wrappedAdapter != null) {
            // Releases the wrapper chain created by createWrappedAdapter before the reference is
            // dropped.
            WrapperAdapterUtils.releaseAll(_wrappedAdapter);
            _wrappedAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _adp=null;
    }

    @SuppressWarnings("deprecation")
    @AfterViews
    void CallAfterViews() {
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setHasFixedSize(true);

        // Add dividers & Shadows
        list.addItemDecoration(new DividerItemDecoration(getActivity()));
        list.addItemDecoration(new SpacesItemDecoration());

        // Before Lollipop there is no view elevation, so the card shadow is drawn by a decorator
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            list.addItemDecoration(
                    new ItemShadowDecorator((NinePatchDrawable) ActivityCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }

        // A null expandState starts with all groups collapsed.
        _expandableItemManager = new RecyclerViewExpandableItemManager(expandState);
        _wrappedAdapter = _expandableItemManager.createWrappedAdapter(_adp);
        list.setAdapter(_wrappedAdapter);

        // Attached after setAdapter, with the wrapped adapter already in place on the list.
        _expandableItemManager.attachRecyclerView(list);

        // Redraws whatever the retained provider already holds, which matters when the view is
        // rebuilt after a rotation.
        _adp.notifyDataSetChanged();
        // Every info icon opens the same outcomes dialog; the clicked crime is passed in but not
        // used here.
        _adp.setOnCrimeInfoClickListener(new StreetAdapter.ICrimeInfoClick() {
            @Override
            public void onCrimeInfoRequested(Crime item) {
                dialogOutcomes.show(getActivity());
            }
        });

        // Expand first group if not expanded already & notify main activity we are ready
        if (_adp.getGroupCount() > 0 && _expandableItemManager.isAllGroupsCollapsed() && getActivity() != null) {
            // When a restored expand state already has a group open, nothing is expanded and the
            // host is not notified here; unlike showCrimeInfo, the notification is immediate.
            _expandableItemManager.expandGroup(0);
            callBacks.NotifyCrimeListReady();
        }
    }

    /** Maintains the list of crime and structures crime and street information as required for the adapter */
    public static class CrimeDataProvider {

        /**
         * Street groups in display order once Sort has run.
         */
        private final List<Street> streets;

        public CrimeDataProvider(List<CrimeItem> crimes) {
            this.streets = new ArrayList<>();
            Refresh(crimes);
        }

        /**
         * Street equality uses only the street id, so a fresh Street finds an existing one with
         * the same id; for street ids 5, 7, 5 the list becomes [7, 5], and street 5 receives both
         * crimes. contains and indexOf are linear scans.
         */
        private void AddCrime(CrimeItem c) {
            Street s = new Street(c);
            if (!streets.contains(s)) {
                streets.add(0, s);
            } else {
                s = streets.get(streets.indexOf(s));
            }
            s.AddCrime(c);
        }

        public int getStreetCount() { return streets.size(); }
        public int getCrimeCount(int groupPosition) { return streets.get(groupPosition).getCrimes().size();}
        public Street getGroupItem(int groupPosition) { return streets.get(groupPosition);}
        public Crime getChildItem(int groupPosition, int childPosition) { return streets.get(groupPosition).getCrimes().get(childPosition); }

        /**
         * Replaces rather than merges: all streets are dropped first, so an empty list leaves no
         * groups.
         */
        public void Refresh(List<CrimeItem> crimes) {
            streets.clear();
            for (CrimeItem c : crimes)
                AddCrime(c);
            Sort();
        }

        /**
         * Streets are ordered by name and crimes by category, both with case-sensitive
         * String.compareTo; the sort is stable, so streets with equal names keep their insertion
         * order.
         */
        public void Sort() {
            Collections.sort(streets, new Comparator<Street>() {
                @Override
                public int compare(Street lhs, Street rhs) {
                    return lhs._name.compareTo(rhs._name);
                }
            });

            for (Street s: streets) {
                Collections.sort(s.getCrimes(), new Comparator<Crime>() {
                    @Override
                    public int compare(Crime lhs, Crime rhs) {
                        return lhs._category.compareTo(rhs._category);
                    }
                });
            }
        }
    }

    /**
     * Stores information about a particular street and the crimes that have occurred there
     */
    public static class Street {
        /**
         * -1 marks an id not yet assigned; getUniqueId fills it lazily.
         */
        private Long _uniqueId = -1L;
        private final long _id;
        private final String _name;
        private final List<Crime> crimes;

        public Street(CrimeItem c) {
            this.crimes = new ArrayList<>();
            this._id = c.getStreetID();
            this._name = c.getStreetName();
        }

        public long getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }

        public List<Crime> getCrimes() {
            return crimes;
        }

        /**
         * The first call takes an id from Utils.getUniqueID and caches it; since Refresh builds
         * new Street objects, a street gets a new id after every refresh.
         */
        public Long getUniqueId() {
            if (_uniqueId == -1) {
                _uniqueId = Utils.getUniqueID();
            }
            return _uniqueId;
        }

        @Override
        public boolean equals(Object o) {
            // Only the street id counts, so two streets with the same id but different names are
            // equal.
            return o instanceof Street && ((Street) o)._id==this._id;
        }

        /** Either adds the crime with a category not seen on this street before or adds 1 to an existing crime count with existing category */
        public void AddCrime(CrimeItem c) {
            // For categories A, B, A in that order: A creates [A(1)], B is inserted at the front
            // giving [B(1), A(1)], and the second A raises A to 2; Sort later reorders them to
            // [A(2), B(1)].
            boolean found = false;
            for (Crime cr : crimes) {
                if (cr._category.equals(c.getCategory())) {
                    found=true;
                    cr._count++;
                    // _crimeId gains one entry per crime added, so its size tracks _count.
                    cr._crimeId.add(0, "REPLACE WITH ID");
                    break;
                }
            }

            if (!found) {
                Crime newCrime = new Crime();
                newCrime._count = 1;
                newCrime._category = c.getCategory();
                newCrime._crimeId.add(0, "REPLACE WITH ID");
                newCrime._street = this;
                crimes.add(0, newCrime);
            }
        }

        /**
         * Total number of crimes on the street, summed over categories; [A(2), B(1)] gives 3,
         * which picks the plural form in the group subtitle.
         */
        public int getCrimeCount() {
            int c = 0;
            for(Crime x: crimes) c += x._count;
            return c;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * One crime category on one street, with the number of crimes in it.
     */
    public static class Crime {
        private Long _id;
        private int _count;
        private Long _uniqueId = -1L;

        private String _category;
        private final List<String> _crimeId = new ArrayList<>();
        private Street _street;

        /**
         * Builds a Crime from a single CrimeItem, with its id set, _count left at 0 and no entries
         * in _crimeId.
         */
        public static Crime create(CrimeItem c, Street s) {
            Crime crime = new Crime();
            crime._id = c.getId();
            crime._category = c.getCategory();
            crime._street = s;

            return crime;
        }

        public Long getUniqueId() {
            if (_uniqueId == -1) {
                _uniqueId = Utils.getUniqueID();
            }
            return _uniqueId;
        }

        public Long getId() {
            return this._id;
        }

        public String getCategory() {
            return _category;
        }

        @Override
        public String toString() {
            // A category "Theft" with count 3 shows as "Theft (3)"; with count 1 it shows as just
            // "Theft".
            return _category + ((_count > 1) ? (" (" + _count + ")") : "");
        }
    }

    /**
     * Expandable adapter in which groups are streets and children are crime categories, all read
     * through the provider so that Refresh plus notifyDataSetChanged updates the list.
     */
    public static class StreetAdapter extends AbstractExpandableItemAdapter<StreetAdapter.GVH, StreetAdapter.CVH> {

        private static final String TAG = StreetAdapter.class.getSimpleName();
        private final CrimeDataProvider _data;

        public CrimeDataProvider getProvider() {
            return _data;
        }

        public StreetAdapter(CrimeDataProvider data) {
            this._data = data;
            // Ids come from the lazily assigned unique ids of streets and crimes, so they stay
            // stable only between refreshes.
            setHasStableIds(true);
        }

        @Override
        public int getGroupCount() {
            return _data.getStreetCount();
        }

        @Override
        public int getChildCount(int groupPosition) {
            return _data.getCrimeCount(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return _data.getGroupItem(groupPosition).getUniqueId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return _data.getChildItem(groupPosition, childPosition).getUniqueId();
        }

        @Override
        public int getGroupItemViewType(int groupPosition) {
            // We are just using default view for all groups
            return 0;
        }

        @Override
        public int getChildItemViewType(int groupPosition, int childPosition) {
            // We are also just using default view for all crimes
            return 0;
        }

        @Override
        public GVH onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_group_item, parent, false);
            return new GVH(v);
        }

        @Override
        public CVH onCreateChildViewHolder(ViewGroup parent, int viewType) {
            // Again, we are using 1 view for all crimes in the child list (but doesn't have to be the case)
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new CVH(v);
        }

        /**
         * Gives short access to the expand state flag constants used in onBindGroupViewHolder.
         */
        private interface Expandable extends ExpandableItemConstants {
        }

        @Override
        public void onBindGroupViewHolder(GVH holder, int groupPosition, int viewType) {
            final Street _curStreet = _data.getGroupItem(groupPosition);
            holder._title.setText(_curStreet.getName());
            // The quantity string is chosen by the street's total crime count and also shows that
            // count.
            holder._subTitle.setText(holder._subTitle.getResources().getQuantityString(R.plurals.count_points,_curStreet.getCrimeCount(), _curStreet.getCrimeCount()));
            holder.itemView.setClickable(true);

            // set backgroundResource (of indicator part) according to the expanded/collapsed status of the street
            final int expandState = holder.getExpandStateFlags();
            // Background and indicator are touched only when the manager marks the flags as
            // updated, and the indicator animates only when the expanded state actually changed,
            // not on a plain rebind.
            if ((expandState & Expandable.STATE_FLAG_IS_UPDATED) != 0) {
                final boolean isExpanded;
                final boolean animateIndicator = ((expandState & Expandable.STATE_FLAG_HAS_EXPANDED_STATE_CHANGED) != 0);
                int bgResId;
                if ((expandState & Expandable.STATE_FLAG_IS_EXPANDED) != 0) {
                    bgResId = R.drawable.bg_group_item_expanded_state;
                    isExpanded = true;
                } else {
                    bgResId = R.drawable.bg_group_item_normal_state;
                    isExpanded = false;
                }
                holder._container.setBackgroundResource(bgResId);
                holder.mIndicator.setExpandedState(isExpanded, animateIndicator);
            }
        }

        @Override
        public void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition, int viewType) {
            final Crime item = _data.getChildItem(groupPosition, childPosition);
            // The listener is replaced on every bind, so a recycled holder always reports the
            // crime it currently shows.
            holder._imgInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    infoClick.onCrimeInfoRequested(item);
                }
            });

            holder._title.setText(item.toString());
            holder._container.setBackgroundResource(R.drawable.bg_item_normal_state);
        }


        @Override
        public boolean onCheckCanExpandOrCollapseGroup(GVH holder, int groupPosition, int x, int y, boolean expand) {
            // Expand or collapse is allowed only while the group row is enabled and clickable;
            // onBindGroupViewHolder always sets it clickable.
            return (holder.itemView.isEnabled() && holder.itemView.isClickable());
        }

        public interface ICrimeInfoClick {
            void onCrimeInfoRequested(final Crime crime);
        }

        private ICrimeInfoClick infoClick;

        public void setOnCrimeInfoClickListener(ICrimeInfoClick listener) {
            infoClick = listener;
        }

        /*
         Common base for the group and child view holders, holding the views both layouts share
         */
        public static abstract class MyBaseViewHolder extends AbstractExpandableItemViewHolder {

            /**
             * Child views are looked up once per holder, so binding does not search the view tree
             * again.
             */
            public final View _container;
            public final TextView _title;
            public final TextView _subTitle;

            public MyBaseViewHolder(View v) {
                super(v);
                _container = v.findViewById(R.id.container);
                _title = (TextView) v.findViewById(android.R.id.text1);
                _subTitle = (TextView) v.findViewById(android.R.id.text2);
            }
        }

        public static class CVH extends MyBaseViewHolder {

            public Crime _crime;
            public final ImageView _imgInfo;

            public CVH(View v) {
                super(v);
                _imgInfo = (ImageView) v.findViewById(R.id.imgInfo);
            }
        }

        public static class GVH extends MyBaseViewHolder {

            /**
             * Arrow drawn in the group row, switched between expanded and collapsed by
             * onBindGroupViewHolder.
             */
            public final ExpandableItemIndicator mIndicator;

            public GVH(View v) { 
                super(v);
                mIndicator = (ExpandableItemIndicator) v.findViewById(R.id.indicator);
            }
        }
    }
}
