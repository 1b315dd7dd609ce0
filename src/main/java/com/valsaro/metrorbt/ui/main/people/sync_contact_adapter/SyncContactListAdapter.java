/*
 * Lists contact groups from a position-keyed map given at construction. In each ContactList the
 * first contact supplies the row's name, photo and section label. Every row uses the section
 * layout and shows the header only where the section changes. Tapping a one-contact row reports
 * that contact to the click listener, while a row with several contacts toggles a list of their
 * phone numbers, and each of those reports its own contact. A filter narrows the map by the first
 * contact's name or phone number, and the fast-scroll index is rebuilt lazily from the map shown.
 */
package com.valsaro.metrorbt.ui.main.people.sync_contact_adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.valsaro.metrorbt.domain.model.people.impl.ContactList;
import com.valsaro.metrorbt.foundation.fastScrollView.CustomFastScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncContactListAdapter extends BaseAdapter implements Filterable, CustomFastScrollView.SectionIndexer {

    private ValueFilter mValueFilter;

    /**
     * All groups as given; every filter pass starts from this map.
     */
    private Map<Integer, ContactList> mContactsOriginal;
    /**
     * Groups on screen, keyed 0 to size-1; it starts as its own copy and is replaced by each
     * filter result.
     */
    private Map<Integer, ContactList> mContacts;

    private LayoutInflater mInflater;

    private OnItemClickListener mOnItemClickListener;

    /**
     * The entries are put into two distinct maps, so filtering replaces the shown map without
     * touching the original. Keys should run 0 to size-1, since filtering and sectioning look them
     * up by index.
     */
    public SyncContactListAdapter(Context context, Map<Integer, ContactList> contacts) {

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mContactsOriginal = new HashMap<>();
        this.mContacts = new HashMap<>();

        this.mContactsOriginal.putAll(contacts);
        this.mContacts.putAll(contacts);
    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return this.mContacts.size();
    }

    @Override
    public ContactList getItem(int position) {
        // Returns null for a position with no entry.
        return this.mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private String getSection(String name) {

        // a contact without a name has the blank section
        if (TextUtils.isEmpty(name)) return " ";

        char firstChar = name.charAt(0);
        char section = ' ';

        if (firstChar >= 0xAC00 && firstChar <= 0xD7A3) { // Hangul syllable: section is its initial consonant

            final char[] CHO_SUNG = {
                    0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
                    0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
                    0x3146, 0x3147, 0x3148, 0x3149, 0x314A,
                    0x314B, 0x314C, 0x314D, 0x314E };

            // Example: a syllable 1200 past 0xAC00 gives 1200 / 588 = 2, the third table entry.
            firstChar = (char) (firstChar - 0xAC00);
            firstChar = (char) (firstChar / (21 * 28));
            section = CHO_SUNG[firstChar];
        }
        else { // any other character: its upper case form

            section = name.toUpperCase().charAt(0);
        }

        return String.valueOf(section);
    }

    @Override
    public Filter getFilter() {

        if (this.mValueFilter == null) {

            this.mValueFilter = new ValueFilter();
        }

        return this.mValueFilter;
    }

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
     * Built from mContacts on first use and rebuilt after each filter result is published.
     */
    private CustomFastScrollView.SectionIndexer getSectionIndexer() {

        if (sectionIndexer == null) {

            sectionIndexer = createSectionIndexer(this.mContacts);
        }

        return sectionIndexer;
    }

    private CustomFastScrollView.SectionIndexer createSectionIndexer(
            final Map<Integer, ContactList> contacts
    ) {

        // Labels come from each group's first contact, so every ContactList is expected to hold at
        // least one contact.
        return createSectionIndexer(contacts, new Function<ContactList, String>() {
            @Override
            public String apply(ContactList iContacts) {
                return getSection(iContacts.get(0).getName());
            }
        });
    }

    /**
     * Opens a new section at each change from the previous group's label, so it groups correctly
     * only when the map is in section order. Example: first names Kim, Kang, Lee give sections [K,
     * L], sectionsToPositions [0, 2] and positionsToSections [0, 0, 1].
     */
    private CustomFastScrollView.SectionIndexer createSectionIndexer(
            final Map<Integer, ContactList> contacts,
            final Function<ContactList, String> getSection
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused: each call inflates a fresh section layout, so phone rows
        // added by an earlier tap are not present after the row is bound again.
        View view = mInflater.inflate(R.layout.layout_people_contact_list_item_top, parent, false);

        // Without a map, or without a group at this position, the blank inflated row is returned.
        if(this.mContacts == null)
            return view;

        final ContactList contacts = this.mContacts.get(position);

        if(contacts == null)
            return view;

        String sectionName = getSection(contacts.get(0).getName());

        // a missing previous entry counts as the empty section
        boolean sectionChanged
                = position == 0
                ? true
                : !(this.mContacts.get(position - 1) != null
                        ? getSection(this.mContacts.get(position - 1).get(0).getName())
                        : "").equals(sectionName);

        TextView sectionTextView = (TextView) view.findViewById(R.id.tvSection);

        // Rows that continue a section hide the header with GONE, so one layout serves both kinds
        // of row.
        if(sectionChanged) {

            sectionTextView.setText(sectionName);
            sectionTextView.setVisibility(View.VISIBLE);
        }
        else {

            sectionTextView.setVisibility(View.GONE);
        }

        ViewGroup llNameAndPhoto = (ViewGroup) view.findViewById(R.id.llNameAndPhoto);
        llNameAndPhoto.setVisibility(View.VISIBLE);

        TextView textView = (TextView) view.findViewById(R.id.tvNameTop);

        // An empty name leaves the freshly inflated layout's own text in place.
        if (!TextUtils.isEmpty(contacts.get(0).getName())) {

            textView.setText(contacts.get(0).getName());
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.ivPhotoTop);
        imageView.setDrawingCacheEnabled(false);
        contacts.get(0).drawPhoto(imageView);

        final ViewGroup llPhoneNumberInfo = (ViewGroup) view.findViewById(R.id.llPhoneNumberInfo);

        // The listener captures this row's group and phone container. A one-contact group is
        // reported at once; otherwise an empty container is filled and a filled one is emptied, so
        // repeated taps toggle the list.
        llNameAndPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (contacts.size() == 1) {

                    if(mOnItemClickListener != null) {

                        mOnItemClickListener.onClick(contacts.get(0));
                    }
                }
                else {

                    if (llPhoneNumberInfo.getChildCount() == 0) {

                        addPhoneNumberViews(llPhoneNumberInfo, contacts);
                    }
                    else {

                        removePhoneNumberViews(llPhoneNumberInfo, contacts);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Adds one phone row per non-null contact and shows the number and type label only when they
     * are non-empty; tapping a phone row reports its contact. Does nothing for a null parent, a
     * null group or a group of one.
     */
    private void addPhoneNumberViews(ViewGroup parent, ContactList contacts) {

        if (parent == null || contacts == null) {

            return;
        }

        if(contacts.size() <= 1) {

            return;
        }

        for (final IContact contact : contacts) {

            if (contact == null) {

                continue;
            }

            View view = mInflater.inflate(R.layout.layout_people_contact_list_item_phone_info, parent, false);

            TextView tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);

            if (!TextUtils.isEmpty(contact.getPhoneNumber())) {

                tvPhoneNumber.setText(contact.getPhoneNumber());
            }

            TextView tvPhoneNumberLabel = (TextView) view.findViewById(R.id.tvPhoneNumberLabel);

            if (!TextUtils.isEmpty(contact.getPhoneNumberTypeStr())) {

                tvPhoneNumberLabel.setText(contact.getPhoneNumberTypeStr());
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(mOnItemClickListener != null) {

                        mOnItemClickListener.onClick(contact);
                    }
                }
            });

            parent.addView(view);
        }
    }

    /**
     * Removes children from the end, one per contact in the group, so 3 contacts and 3 children
     * remove indices 2, 1 and 0. Negative indices are skipped, and nothing is removed when the
     * container holds at most one child.
     */
    private void removePhoneNumberViews(ViewGroup parent, ContactList contacts) {

        if (parent == null || contacts == null) {

            return;
        }

        if(contacts.size() <= 1) {

            return;
        }

        int count = parent.getChildCount();

        if(count <= 1) {

            return;
        }

        for (int i = 0; i < contacts.size(); i++) {

            int index = count - i - 1;

            if (index >= 0) {

                parent.removeViewAt(index);
            }
        }
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            if (constraint != null && constraint.length() > 0) {

                Map<Integer, ContactList> matches = new HashMap<>();
                int copyIndex = 0;

                // Looks groups up by index 0 to size-1. A group matches when its first contact's
                // name or phone number contains the constraint, ignoring case, and matches are
                // renumbered from 0. Example: "55" keeps every group whose first number contains
                // 55.
                for (int i = 0; i < mContactsOriginal.size(); i++) {

                    String name = mContactsOriginal.get(i).get(0).getName();
                    String phoneNumber = mContactsOriginal.get(i).get(0).getPhoneNumber();

                    // A null name or number makes compChar throw, print and return false, so that
                    // field simply doesn't match while the other one still can.
                    if (this.compare(name, constraint.toString()) || this.compare(phoneNumber, constraint.toString())) {

                        matches.put(copyIndex, mContactsOriginal.get(i));
                        copyIndex += 1;
                    }
                }

                results.count = matches.size();
                results.values = matches;
            }
            else {

                // An empty constraint publishes mContactsOriginal itself, so from then on
                // mContacts and the original are one object.
                results.count = mContactsOriginal.size();
                results.values = mContactsOriginal;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // getCount follows the new map's size directly, since it reads mContacts.
            mContacts = (Map<Integer, ContactList>) results.values;
            sectionIndexer = null;
            notifyDataSetChanged();
        }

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

    /**
     * Receives a single contact: the only one in a one-contact row, or the one behind a tapped
     * phone row.
     */
    public interface OnItemClickListener {

        void onClick(IContact contact);
    }
}
