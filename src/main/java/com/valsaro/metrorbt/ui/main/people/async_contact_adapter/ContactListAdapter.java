/*
 * Shows contacts in a list while background loaders are still filling it in. The constructor
 * counts the provider's rows and starts three loaders. The loaders hand batches back through
 * copyFrom, which stores each batch under a lock and signals a condition. getView reads rows
 * through getContactItem, which blocks on that condition until the requested position arrives or
 * every loader has reported completion. A text filter swaps the shown map for a renumbered subset,
 * and the fast-scroll section index is rebuilt lazily from whichever map is shown.
 */
package com.valsaro.metrorbt.ui.main.people.async_contact_adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.foundation.fastScrollView.CustomFastScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ContactListAdapter extends BaseAdapter implements IContactContainer, Filterable, CustomFastScrollView.SectionIndexer {

    /**
     * Number of loaders the constructor starts; loading counts as complete once this many
     * completion callbacks have run.
     */
    private final static int LOADER_COUNT = 3;
    /**
     * Used both as the gap between the loaders' starting offsets and as a value passed to each
     * loader, which also gets the product 3 * 10 = 30.
     */
    private final static int FLUSH_COUNT = 10;

    /**
     * Every contact handed in by copyFrom, keyed by list position; batches are written while
     * holding mContactsLock.
     */
    private Map<Integer, IContact> mContactsOriginal;
    /**
     * The map the list shows: the same object as mContactsOriginal until a filter result is
     * published, then the filter's map, which is the original again after an empty constraint.
     */
    private Map<Integer, IContact> mContacts;

    private Context mContext;

    private final int layout_section = R.layout.layout_people_contact_list_item_top;
    private int mLayoutId;
    private LayoutInflater mInflater;

    /**
     * Held by copyFrom while storing a batch and by getContactItem while it waits; the condition
     * is signalled after each stored batch.
     */
    private ReentrantLock mContactsLock;
    private Condition mMoreContactLoadedCondition;
    private int mContactCount;
    private int mContactOriginalCount;
    private List<AsyncContactLoader> mContactLoaders;
    /**
     * Incremented by each loader's completion callback; reaching LOADER_COUNT sets
     * mLoadingCompleted.
     */
    private int mCompleteCount;
    private boolean mLoadingCompleted = false;

    private ValueFilter mValueFilter;
    private Runnable mCallback;

    public ContactListAdapter(Context context, int layoutId, Runnable callback) {

        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mLayoutId = layoutId;

        this.mContactsOriginal = new HashMap<>();
        this.mContacts = this.mContactsOriginal;

        this.mContactsLock = new ReentrantLock();
        this.mMoreContactLoadedCondition = this.mContactsLock.newCondition();

        // Counts are taken from the contacts provider before anything is loaded, so getCount
        // reports the contacts with a phone number, the rows the loaders read, during loading,
        // or 0 if the query fails.
        this.mContactCount = getContactsCount();
        this.mContactOriginalCount = getContactsCount();
        this.mCallback = callback;
        this.mCompleteCount = 0;
        this.mLoadingCompleted = false;

        this.mContactLoaders = new ArrayList<>();

        // Offsets run 0, 10, 20 over the three iterations, and each loader is started as soon as
        // it is created and added.
        for (int offset = 0, i = 0; i < LOADER_COUNT; i++, offset += FLUSH_COUNT) {
            AsyncContactLoader loader = AsyncContactLoader.create(
                this.mContext, this, offset, FLUSH_COUNT, LOADER_COUNT * FLUSH_COUNT, new Runnable() {
                    public void run() {
                        // Runs once per loader, and only the call that brings mCompleteCount to 3
                        // switches getCount to the real map size, drops the section index so it is
                        // rebuilt from the full map, and refreshes the list.
                        mCompleteCount += 1;
                        if (mCompleteCount >= LOADER_COUNT) {
                            mLoadingCompleted = true;
                            mContactCount = mContacts.size();
                            sectionIndexer = null;
                            notifyCaller();
                            ContactListAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            );
            this.mContactLoaders.add(loader);
            loader.start();
        }
    }

    /**
     * Any exception from the caller's callback is printed and swallowed, so notifyDataSetChanged,
     * which follows it in the completion step, still runs.
     */
    private void notifyCaller() {
        if (this.mCallback == null) {
            return;
        }
        try {
            this.mCallback.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three SectionIndexer methods delegate to the lazily built indexer, so the first query
     * after a reset pays for a full pass over mContacts.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return this.getSectionIndexer().getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return this.getSectionIndexer().getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return this.getSectionIndexer().getSections();
    }

    private CustomFastScrollView.SectionIndexer sectionIndexer;

    /**
     * Built from mContacts on first use. It is dropped when loading completes or a filter result
     * is published, and rebuilt on the next use or when refreshSections is called.
     */
    private CustomFastScrollView.SectionIndexer getSectionIndexer() {

        if (sectionIndexer == null) {

            sectionIndexer = createSectionIndexer(this.mContacts);
        }

        return sectionIndexer;
    }

    private CustomFastScrollView.SectionIndexer createSectionIndexer(
            final Map<Integer, IContact> contacts
    ) {

        return createSectionIndexer(contacts, new Function<IContact, String>() {
            @Override
            public String apply(IContact iContact) {
                return getSection(iContact.getName());
            }
        });
    }

    /**
     * Reads keys 0 to size-1, so the map needs contiguous keys from 0. It opens a new section
     * whenever the label differs from the previous one, so names group correctly only when the map
     * is in section order. Example: Ann, Bob, Bea give sections [A, B], sectionsToPositions [0, 1]
     * and positionsToSections [0, 1, 1].
     */
    private CustomFastScrollView.SectionIndexer createSectionIndexer(
            final Map<Integer, IContact> contacts,
            final Function<IContact, String> getSection
    ) {

        List<String> sections = new ArrayList<String>();
        final List<Integer> sectionsToPositions = new ArrayList<Integer>();
        final List<Integer> positionsToSections = new ArrayList<Integer>();

        for (int i = 0; i < contacts.size(); i++) {

            String section = getSection.apply(contacts.get(i));

            if (sections.isEmpty() || !sections.get(sections.size()  -  1).equals(section)) {

                sections.add(section);
                sectionsToPositions.add(i);
            }

            positionsToSections.add(sections.size() - 1);
        }

        final String[] sectionsArray = sections.toArray(new String[sections.size()]);

        return new CustomFastScrollView.SectionIndexer() {
            @Override
            public Object[] getSections() {
                return sectionsArray;
            }
            @Override
            public int getSectionForPosition(int position) {
                return positionsToSections.get(position);
            }
            @Override
            public int getPositionForSection(int section) {
                return sectionsToPositions.get(section);
            }
        };
    }

    /**
     * Builds the index at once from the current map rather than on the next fast-scroll query.
     */
    public void refreshSections() {

        this.sectionIndexer = null;
        this.getSectionIndexer();
    }

    /**
     * The cursor is closed in finally on both the success and the failure path; a null cursor also
     * ends in the catch block.
     */
    private int getContactsCount() {

        Cursor cursor = null;

        try {

            ContentResolver cr = this.mContext.getContentResolver();
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?", new String[] { "1" }, null);
            cursor.moveToFirst();

            return cursor.getCount();
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return 0;
    }

    @Override
    public int getCount() {
        // Can exceed the number of entries loaded so far, so the list may ask for positions that
        // getContactItem has to wait for.
        return this.mContactCount;
    }

    @Override
    public IContact getItem(int position) {
        return getContactItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reads charAt(0), so it expects a non-empty name.
     */
    private String getSection(String name) {

        char firstChar = name.charAt(0);
        char section = ' ';

        if (firstChar >= 0xAC00 && firstChar <= 0xD7A3) { // Hangul syllable: section is its initial consonant

            final char[] CHO_SUNG = {
                    0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
                    0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
                    0x3146, 0x3147, 0x3148, 0x3149, 0x314A,
                    0x314B, 0x314C, 0x314D, 0x314E };

            // Subtracting the first syllable and dividing by 588 (21 * 28) gives the table index:
            // 0xAC00 gives 0, 0xAC00 + 588 gives 1, and 0xD7A3 gives 11171 / 588 = 18, the last of
            // the 19 entries.
            firstChar = (char) (firstChar - 0xAC00);
            firstChar = (char) (firstChar / (21 * 28));
            section = CHO_SUNG[firstChar];
        }
        else { // any other character: its upper case form

            // Upper-cases the whole name and takes its first char, so "bob" gives "B", while
            // digits and symbols stay as they are.
            section = name.toUpperCase().charAt(0);
        }

        return String.valueOf(section);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Records which of the two row layouts convertView came from, so each branch below reuses
        // it only when the layout matches.
        boolean photExists = (convertView != null && convertView.findViewById(R.id.ivPhoto) != null);

        View view = convertView;

        try {

            IContact contact = this.getContactItem(position);
            String sectionName = getSection(contact.getName());

            if(contact == null)
                return view;

            // A row opens a section when it is first or when its label differs from the previous
            // row's; fetching the previous row can also block while loading.
            IContact previous = position == 0 ? null : this.getContactItem(position - 1);
            boolean sectionChanged
                    = previous == null
                    || !getSection(previous.getName()).equals(sectionName);

            ImageView imageView;
            TextView textView;

            if(sectionChanged) {

                // a recycled view without ivPhoto is a section item
                if(view == null || photExists)
                    view = mInflater.inflate(this.layout_section, parent, false);

                ((TextView) view.findViewById(R.id.tvSection)).setText(sectionName);
                imageView = (ImageView) view.findViewById(R.id.ivPhotoTop);
                textView = (TextView) view.findViewById(R.id.tvNameTop);
            } else {

                if(view == null || !photExists)
                    view = mInflater.inflate(this.mLayoutId, parent, false);

                imageView = (ImageView) view.findViewById(R.id.ivPhoto);
                textView = (TextView) view.findViewById(R.id.tvName);
            }

            imageView.setDrawingCacheEnabled(false);
            contact.drawPhoto(imageView);

            textView.setText(contact.getName());
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        return view;
    }

    private boolean isLoadingCompleted() {

        return this.mLoadingCompleted;
    }

    /**
     * After loading completes, reads mContacts directly and returns null for a missing key. Before
     * that, it takes the lock and waits on the condition, rechecking after each signal, until the
     * position holds a contact, the key exists with a null value, or loading completes. A failed
     * or interrupted wait is printed and the current contact, possibly null, is returned.
     */
    private IContact getContactItem(int position) {

        if (this.isLoadingCompleted()) {

            return this.mContacts.get(position);
        }

        this.mContactsLock.lock();

        IContact contact = null;

        try {

            while ((
                        contact = this.mContacts.get(position)
                    ) == null
                    && !this.isLoadingCompleted()) {

                // A key stored with a null value counts as arrived, so the wait ends and null is
                // returned.
                if (this.mContacts.containsKey(position)) {
                    break;
                }

                Log.e("@@@@@@@", String.format("waiting.... (position=%d, size=%d)", position, this.mContacts.size()));

                this.mMoreContactLoadedCondition.await();

                Log.e("@@@@@@@", String.format("awaken.... (size=%d)", this.mContacts.size()));
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        finally {

            this.mContactsLock.unlock();
        }

        return contact;
    }

    /**
     * Returns false without waiting if the lock is busy, and in that case the batch is not stored.
     * Entries go into the original map, which is also the current map unless a filter result is
     * in place, and an existing key is overwritten.
     */
    @Override
    public boolean copyFrom(Map<Integer, IContact> contacts) {

        if (contacts == null) {
            return false;
        }

        if (!this.mContactsLock.tryLock()) {

            return false;
        }

        try {

            if (this.mContacts == this.mContactsOriginal) {
                this.mContacts.putAll(contacts);
            }
            this.mContactsOriginal.putAll(contacts);
            // Wakes one thread waiting in getContactItem so it rechecks its position against the
            // new entries.
            this.mMoreContactLoadedCondition.signal();
        }
        finally {

            this.mContactsLock.unlock();
        }

        return true;
    }

    @Override
    public Filter getFilter() {

        if (this.mValueFilter == null) {

            this.mValueFilter = new ValueFilter();
        }

        return this.mValueFilter;
    }

    /**
     * As with any android.widget.Filter, performFiltering runs on a worker thread and
     * publishResults on the UI thread.
     */
    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            if (constraint != null && constraint.length() > 0) {

                Map<Integer, IContact> matches = new HashMap<>();
                int copyIndex = 0;

                // Works on a copy of the original map taken under the lock, in key order.
                Map<Integer, IContact> original;
                mContactsLock.lock();
                try {
                    original = new TreeMap<>(mContactsOriginal);
                } finally {
                    mContactsLock.unlock();
                }

                // Matches are renumbered 0, 1, 2 in the original's key order, which gives the
                // contiguous keys that getView and the section indexer read. Example: with "an",
                // keys 0 Ann, 1 Bob and 2 Dana give 0 Ann and 1 Dana.
                for (IContact contact : original.values()) {

                    if (contact != null && this.compare(contact.getName(), constraint.toString())) {

                        matches.put(copyIndex, contact);
                        copyIndex += 1;
                    }
                }

                results.count = matches.size();
                results.values = matches;
            }
            else {

                // An empty or null constraint publishes the original map itself, so mContacts
                // becomes that object again and later copyFrom batches appear in it.
                results.count = mContactsOriginal.size();
                results.values = mContactsOriginal;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The count comes from the filter result, replacing both the provider total and the
            // loaded size. Sections are rebuilt on next use.
            mContactCount = results.count;
            sectionIndexer = null;
            mContacts = (Map<Integer, IContact>) results.values;

            notifyDataSetChanged();
        }

        /**
         * Case-insensitive substring test, so "kim" matches "Kimberly". A null name throws inside
         * compChar, which prints the exception and returns false, so that contact does not match.
         */
        protected boolean compare(String source, String word) {

            boolean matches = false;
            try {
                matches = this.compChar(source, word);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return matches;
        }

        protected boolean compChar(String source, String word) {

            boolean matches = false;

            try {
                matches = source.toUpperCase().contains(word.toUpperCase());
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            return  matches;
        }
    }
}
