/*
 * Loads phone contacts on its own thread and hands them to an IContactContainer in batches. It
 * queries contacts that have a phone number, sorted by display name. It reads only a striped
 * subset of the cursor rows, chosen by start index, batch size and stride. After each batch it
 * tries copyFrom; rows the container does not take are kept for the next attempt. When every row
 * has been handed over, it closes the cursor and posts the completion callback to the creating
 * thread's Handler.
 */
package com.valsaro.metrorbt.ui.main.people.async_contact_adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact.ImageSourceFromContact;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.impl.Contact;

import java.util.HashMap;
import java.util.Map;

public class AsyncContactLoader implements Runnable {
	private Context mContext;
	private Cursor mContactsCursor;
	private Runnable mCompleteCallback;
	private Handler mHandler;
	private IContactContainer mContactContainer;
	/**
	 * Together these choose the rows this loader reads: blocks of mProcessingCount rows, with
	 * block starts spaced mIncrementCount apart from mStartIndex.
	 */
	private int mStartIndex;
	private int mProcessingCount;
	private int mIncrementCount;
	private int mContactCount;
    private int mDisplayNameColumn;
    private int mIdColumn;
    private int mPhotoIdColumn;
	
	private AsyncContactLoader(Context context, IContactContainer contactContainer, 
			int startIndex, int processingCount, int incrementCount, Runnable completeCallback) {
		this.mContext = context;
		this.mContactContainer = contactContainer;
		this.mStartIndex = startIndex;
		this.mProcessingCount = processingCount;
		this.mIncrementCount = incrementCount;
		this.mCompleteCallback = completeCallback;
		// Handler() binds to the Looper of the creating thread, so create must be called on a
		// thread that has one; the completion callback later runs on that thread.
		mHandler = new Handler();
	}
	
	/**
	 * Returns null instead of throwing when an argument is missing or a count is out of range, so
	 * callers must check the result.
	 */
	public static AsyncContactLoader create(Context context, IContactContainer contactContainer, 
			int startIndex, int processingCount, int incrementCount, Runnable completeCallback)
	{
		//error check
		if(context == null || contactContainer == null || completeCallback == null 
				|| startIndex < 0 || processingCount <= 0 || incrementCount <= 0)
		{
			return null;
		}
		return new AsyncContactLoader(context, contactContainer, startIndex, processingCount, incrementCount, completeCallback);
	}
	
    
	/**
     * Creates a cursor for {@link android.provider.ContactsContract.Contacts#CONTENT_URI}
     *
     * @return a cursor for all contacts that have a phone number, or null on failure
     * @see android.provider.ContactsContract.Contacts
     */
    private Cursor createContactCursor() {
    	Cursor contactCursor = null;
        try {
    		final String[] PROJECTION = new String[] {
    		    Contacts.DISPLAY_NAME,
    		    Contacts._ID,
    		    Contacts.PHOTO_ID
    		};

    		// Keeps only contacts flagged as having a phone number, sorted by localized display
    		// name, so row positions follow that order.
    		final String SELECTION = Contacts.HAS_PHONE_NUMBER + " = ?";
    		final String[] SELECTION_ARGS = new String[] { "1" };
    		final String SORT_ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    		ContentResolver resolver = mContext.getContentResolver();
    		contactCursor = resolver.query(Contacts.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return contactCursor;
    }
    
    public void start()
    {
    	new Thread(this).start();
    }

	@Override
	public void run() {
		try{
			Log.e("@@@@@@", String.format("Thread (%d) is starting...", Thread.currentThread().getId()));
			
			Map<Integer, IContact> contacts = new HashMap<Integer, IContact>();
	
			ContentResolver resolver = mContext.getContentResolver();
			mContactsCursor = createContactCursor();
			
			if(mContactsCursor != null)
			{
				mContactsCursor.moveToFirst();
		        mContactCount = mContactsCursor.getCount();
		        mDisplayNameColumn = mContactsCursor.getColumnIndex(Contacts.DISPLAY_NAME);
		        mIdColumn = mContactsCursor.getColumnIndex(Contacts._ID);
		        mPhotoIdColumn = mContactsCursor.getColumnIndex(Contacts.PHOTO_ID);
				
		        // Example: start 0, processing 10, increment 30 reads rows 0-9, 30-39, 60-69 and
		        // so on; start 10 with the same counts reads 10-19, 40-49. The inner bound also
		        // stops at the last row.
		        for(int i = mStartIndex; i < mContactCount; i += mIncrementCount)
		        {
		        	for(int j = i; j < i+mProcessingCount && j < mContactCount; j++)
		        	{
		        		IContact contact = getContact(resolver, j);
		        		// Keys are cursor positions, not contact ids; getContact may put a null
		        		// value for a row it failed to read.
		        		contacts.put(j, contact);
		        	}
		        	
		        	if(contacts.size() > 0)
		        	{
		        		// If the container refuses the batch, its rows stay in the map and are
		        		// offered again together with the next batch.
		        		boolean isFlushed = mContactContainer.copyFrom(contacts);
		        		if(isFlushed)
		        		{
		        			contacts.clear();
		        		}else
		        		{
		        			Log.e("@@@@@@@", String.format("[%d]try lock.... failed (unflushed size=%d)", 
		        					Thread.currentThread().getId(), contacts.size()));
		        		}
		        	}
		        }
		        
		        if(contacts.size() > 0)
		        {
		        	Log.e("@@@@@@@", String.format("[%d]completed but there is unflushed items (%d)", 
							Thread.currentThread().getId(), contacts.size()));
	        		
		        	// Leftover rows are retried every half second, blocking this thread until the
		        	// container accepts them.
		        	while(!mContactContainer.copyFrom(contacts))
		        	{
		        		Log.e("@@@@@@@", String.format("[%d]copy failed... try it again (%d)", 
		        				Thread.currentThread().getId(), contacts.size()));
		        		Thread.sleep(500);
		        	}
		        }
		        
		        mContactsCursor.close();
			}
			
			Log.e("@@@@@@@", String.format("[%d]complete....", Thread.currentThread().getId()));
			// Posted even when the query returned null, but skipped when an exception reaches the
			// catch below.
			mHandler.post(mCompleteCallback);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Reads the row at the given position and returns null on any failure. A photo source is made
     * only when PHOTO_ID is not null, and the phone argument passed to Contact.create is always
     * null.
     */
    private IContact getContact(ContentResolver resolver, int position)
    {
    	Contact contact = null;
    	try {
			mContactsCursor.moveToPosition(position);
			int contactId = mContactsCursor.getInt(mIdColumn);
			String contactName = mContactsCursor.getString(mDisplayNameColumn);
			IImageSource photoSource = null;
			if(!mContactsCursor.isNull(mPhotoIdColumn))
			{
				photoSource = ImageSourceFromContact.create(contactId);
			}
			
			contact = Contact.create(contactId, contactName, null, photoSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return contact;
    }
}
