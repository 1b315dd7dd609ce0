/*
 * Converts people, ring-back tones and slots between domain objects and key-value structured
 * storage, using the field names in the nested Fields class. Reading builds objects from an
 * IStructuredStorage, and writing fills a target storage. Slot reading and writing call the
 * people, tone and tone-type methods here, plus the inherited list, avatar and date helpers.
 * Exceptions are caught and printed, so read methods return null or a partly filled object and
 * write methods return false. Reading a person can also copy a device contact's photo into an
 * image file keyed by phone number.
 */
package com.valsaro.metrorbt.domain.components.serializer.impl;

import android.graphics.Bitmap;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.file.ContactImageFileManagementRule;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.file.ImageSourceFromFile;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.resource.ImageSourceFromResource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageSourceFromUrl;
import com.valsaro.metrorbt.domain.components.people_manager.impl.IContactFinder;
import com.valsaro.metrorbt.domain.components.slot_manager.impl.SlotImageChangeRule;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.impl.People;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;
import com.valsaro.metrorbt.domain.model.slot.impl.Slot;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

/**
 * Instances come only from create, which rejects a null contact finder, so the base class always
 * gets a non-null finder.
 */
public class ServerDataSerializer extends SerializerBase
{
	private ServerDataSerializer(IContactFinder contactFinder)	{ super(contactFinder); }
	public static ServerDataSerializer create(IContactFinder contactFinder)
	{
		// A null finder gives a null serializer rather than an exception, so callers must check
		// the result.
		if(contactFinder == null) return null;
		return new ServerDataSerializer(contactFinder);
	}

	
	/**
	 * A missing MSISDN or NAME becomes an empty string. The image is looked up first as a saved
	 * file for the phone number. If there is none, the device contact matching number and name is
	 * tried, and its photo is saved to a file and used. Without a file or a contact photo, the
	 * person is created with a null image source. Any exception returns null.
	 */
	@Override
	public IPeople readPeople(IStructuredStorage source)
	{
		if(source==null) return null;
		IPeople result = null;
		try
		{
			String phoneNumber = source.isExist(Fields.People.MSISDN) ? source.getValueAsString(Fields.People.MSISDN) : "";
			String name = source.isExist(Fields.People.NAME) ? source.getValueAsString(Fields.People.NAME) : "";
			
			ImageSourceFromFile imageSource = ContactImageFileManagementRule.loadImageForPhoneNumber(ListenApp.instance().context(), phoneNumber);
			if(imageSource==null)
			{
				imageSource = null;
				IContact contact = findContactByPhoneNumberAndPhoneName(phoneNumber, name);
				if(contact!=null && contact.hasPhoto())
				{
					// Saving the contact photo under the phone number means the next read of this
					// number finds it through the file lookup above.
					Bitmap bitmap = SlotImageChangeRule.getBitmapFromContact(ListenApp.instance().context(), contact.getId());
					imageSource = ContactImageFileManagementRule.saveImageForPhoneNumber(ListenApp.instance().context(), phoneNumber, bitmap);
				}
				result = People.create(name, phoneNumber, imageSource);
			}
			else
				result = People.create(name, phoneNumber, imageSource);
		}
		catch (Exception e) { e.printStackTrace(); }
		return result;
	}

	/**
	 * Null phone number or name is stored as an empty string, so it reads back as "" rather than
	 * null. No image is stored, because readPeople rebuilds the image from the phone number.
	 */
	@Override
	public boolean writePeople(IPeople people, IStructuredStorage target)
	{
		if(people == null || target == null) return false;
		try
		{
			String phoneNumber = people.getPhoneNumber();
			String name = people.getName();
			String dummy = "";
			target.setValueAsString(Fields.People.MSISDN, phoneNumber==null ? dummy : phoneNumber);
			target.setValueAsString(Fields.People.NAME, name==null ? dummy : name);
			return true;
		}
		catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	
	/**
	 * UGC tones keep a stored title or get a localized default, and always use the recording icon
	 * in place of the stored image URL. A System tone discards every value read and returns the
	 * app's shared ring-ring-ring tone instead. The contained tone list is read only when its key
	 * is present. Any exception returns null.
	 */
	@Override
	public IRbt readRbt(IStructuredStorage source)
	{
		if(source==null) return null;
		IRbt result = null;
		try
		{
			String id = source.getValueAsString(Fields.Rbt.ID);
			String title = source.getValueAsString(Fields.Rbt.TITLE);
			String artist = source.getValueAsString(Fields.Rbt.ARTIST);
			String label = source.getValueAsString(Fields.Rbt.LABEL);
			String url = source.getValueAsString(Fields.Rbt.AUDIO_URL);
			IImageSource imageSource = ImageSourceFromUrl.create(source.getValueAsString(Fields.Rbt.IMAGE_URL));
			RbtType soundType = readRbtType(source, Fields.Rbt.TONE_TYPE);
			if(soundType == RbtType.Ugc)
			{
				 // This default applies only when the title is absent. writeRbt stores a null
				 // title as "", which reads back as "" and keeps it.
				 title = title!=null ? title : ListenApp.instance().context().getString(R.string.recording_status_list_item_rec_title);
				 imageSource = ImageSourceFromResource.create(R.drawable.icon_status_rec);
			}
			IRbtList containedRbtList = null;
			if(source.isExist(Fields.Rbt.CONTAINED_RBT_LIST))
				containedRbtList = readRbtList(source.getArray(Fields.Rbt.CONTAINED_RBT_LIST));
			
			// For System, the id, title, URLs and contained list read above are not used.
			if(soundType==RbtType.System)
				result = ListenApp.instance().getRingRingRing();
			else
				result = Rbt.create(id, soundType, title, artist, label, imageSource, url, containedRbtList);
		}
		catch (Exception e) { e.printStackTrace(); }
		return result;
	}
	/**
	 * Unlike readRbt, this method uses the recording icon whatever the stored type is. It keeps a
	 * null title as it is, and it does not replace a System tone with the shared tone.
	 */
	@Override
	public IRbt readUgcRbt(IStructuredStorage source)
	{
		if(source==null) return null;
		IRbt result = null;
		try
		{
			String id = source.getValueAsString(Fields.Rbt.ID);
			String title = source.getValueAsString(Fields.Rbt.TITLE);
			String artist = source.getValueAsString(Fields.Rbt.ARTIST);
			String label = source.getValueAsString(Fields.Rbt.LABEL);
			String url = source.getValueAsString(Fields.Rbt.AUDIO_URL);
			IImageSource imageSource = ImageSourceFromResource.create(R.drawable.icon_status_rec);
			RbtType soundType = readRbtType(source, Fields.Rbt.TONE_TYPE);
			IRbtList containedRbtList = null;
			if(source.isExist(Fields.Rbt.CONTAINED_RBT_LIST))
				containedRbtList = readRbtList(source.getArray(Fields.Rbt.CONTAINED_RBT_LIST));
			result = Rbt.create(id, soundType, title, artist, label, imageSource, url, containedRbtList);
		}
		catch (Exception e) { e.printStackTrace(); }
		return result;
	}
	/**
	 * Matching is exact and case-sensitive. A missing key, a null value, an unrecognised value
	 * such as "music", or an exception all give Unknown.
	 */
	private RbtType readRbtType(IStructuredStorage source, final String fieldTag)
	{
		RbtType result = RbtType.Unknown;
		try
		{
			String toneType = source.getValueAsString(fieldTag);
			if(toneType!=null)
			{
				if(toneType.equals(Fields.Rbt.RbtType.MUSIC)) result = RbtType.Music;
				else if(toneType.equals(Fields.Rbt.RbtType.STATUS)) result = RbtType.Status;
				else if(toneType.equals(Fields.Rbt.RbtType.JUKEBOX)) result = RbtType.Jukebox;
				else if(toneType.equals(Fields.Rbt.RbtType.UGC)) result = RbtType.Ugc;
				else if(toneType.equals(Fields.Rbt.RbtType.SYSTEM)) result = RbtType.System;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return result;
	}
	/**
	 * Returns true even for Unknown, which stores a null value. Only an exception gives false.
	 */
	private boolean writeRbtType(IStructuredStorage target, final String fieldTag, RbtType rbtType)
	{
		try
		{
			String value = null;
			// A null rbtType makes this switch throw a NullPointerException, which the catch turns
			// into false.
			switch(rbtType)
			{
				case Music: value = Fields.Rbt.RbtType.MUSIC; break;
				case Status: value = Fields.Rbt.RbtType.STATUS; break;
				case Jukebox: value = Fields.Rbt.RbtType.JUKEBOX; break;
				case Ugc: value = Fields.Rbt.RbtType.UGC; break;
				case System: value = Fields.Rbt.RbtType.SYSTEM; break;
				// Unknown leaves value null, so readRbtType reads such an entry back as Unknown.
				default: break;
			}
			target.setValueAsString(fieldTag, value);
			return true;
		}
		catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	
	/**
	 * Null strings are written as "", so a round trip turns null fields into empty strings. The
	 * type is written between ARTIST and AUDIO_URL, and its result does not stop the write. If the
	 * contained list fails, false is returned, but the keys already written stay in the target.
	 */
	@Override
	public boolean writeRbt(IRbt rbt, IStructuredStorage target)
	{
		if(rbt == null || target == null) return false;
		try
		{
			String id = rbt.getId();
			String title = rbt.getTitle();
			String artist = rbt.getArtist();
			String url = rbt.getAudioUrl();
			String label = rbt.getLabel();
			String dummy = "";
			target.setValueAsString(Fields.Rbt.ID, id==null ? dummy : id);
			target.setValueAsString(Fields.Rbt.TITLE, title==null ? dummy : title);
			target.setValueAsString(Fields.Rbt.ARTIST, artist==null ? dummy : artist);
			writeRbtType(target, Fields.Rbt.TONE_TYPE, rbt.getType());
			target.setValueAsString(Fields.Rbt.AUDIO_URL, url==null ? dummy : url);
			target.setValueAsString(Fields.Rbt.LABEL, label==null ? dummy : label);
			
			// A URL image source stores its URL. Any other source, such as the UGC recording icon,
			// stores an empty URL.
			IImageSource imageSource = rbt.getImageSource();
			if(imageSource instanceof ImageSourceFromUrl)
				target.setValueAsString(Fields.Rbt.IMAGE_URL, ((ImageSourceFromUrl)imageSource).getUrl().toString());
			else
				target.setValueAsString(Fields.Rbt.IMAGE_URL, dummy);
			
			// The array key is created before the list is written, so it exists in the target even
			// when writing the list fails.
			IIndexedStorage listStorage = target.setArray(Fields.Rbt.CONTAINED_RBT_LIST);
			if(!writeRbtList(rbt.getContainedRbtList(), listStorage)) return false;
			
			return true;
		}
		catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	
	/**
	 * Each readAssigned and readSpecial helper catches its own exceptions, so one bad section
	 * leaves only that part unset. An exception in the direct flag reads instead stops reading,
	 * and the partly built slot is still returned, because it was created first. People fields are
	 * read from this same top-level structure, not from a nested one.
	 */
	@Override
	public ISlot readSlot(IStructuredStorage source)
	{
		if(source==null) return null;
		Slot result = null;
		
		try
		{
			result = new Slot();
			readAssignedPeople(result, source);		
			readAssignedRbt(result, source);
			readAssignedRbtList(result, source);
			readAssignedStatusRbtList(result, source);
			readAssignedUgcRbtList(result, source);
			
			readSpecialDay(result, source);
			readAvatarImage(result, source);
			
			// Shuffle flags are read before deciding whether the single assigned RBT goes into the list
			if(source.isExist(Fields.Slot.SHUFFLE_ACTIVATED))
				result.setShuffleActivated(source.getValueAsBoolean(Fields.Slot.SHUFFLE_ACTIVATED));
			if(source.isExist(Fields.Slot.SHUFFLE_STATUS_TONE_ACTIVATED))
				result.setShuffleStatusToneActivated(source.getValueAsBoolean(Fields.Slot.SHUFFLE_STATUS_TONE_ACTIVATED));
			if(source.isExist(Fields.Slot.SHUFFLE_UGC_TONE_ACTIVATED))
				result.setShuffleUgcToneActivated(source.getValueAsBoolean(Fields.Slot.SHUFFLE_UGC_TONE_ACTIVATED));
			// isShuffled is true when any of the three lists holds at least one tone, not when
			// shuffle is switched on.
			boolean isShuffled = result.getAssignedRbtList().getCount() + result.getAssignedStatusRbtList().getCount() + result.getAssignedUgcRbtList().getCount() > 0;
			boolean isShuffleActivated = result.isShuffleActivated() || result.isShuffleStatusToneActivated() || result.isShuffleUgcToneActivated();
			// Example: tone X is assigned, all lists are empty and no shuffle flag is set, so X is
			// added to the tone list. If only the status list has tones and no flag is set, X is
			// still added, unless it is the ring-ring-ring tone. If any shuffle flag is set, X is
			// never added.
			if(isShuffled == false && isShuffleActivated == false)
			{
				if(result.getAssignedRbt()!=null)
					result.getAssignedRbtList().addRbt(result.getAssignedRbt());
			}
			else
			{
				if(result.getAssignedRbtList().getCount()==0 && result.getAssignedRbt()!=null && result.getAssignedRbt().isRingRingRingRbt()==false && isShuffleActivated==false)
				{
					result.getAssignedRbtList().addRbt(result.getAssignedRbt());
				}
			}
			
			if(source.isExist(Fields.Slot.AUTO_HOLIDAY_ENABLED))
				result.setAutoHolidayEnabled(source.getValueAsBoolean(Fields.Slot.AUTO_HOLIDAY_ENABLED));
			if(source.isExist(Fields.Slot.STATUS_PLAY_ENABLED))
				result.setStatusPlayEnabled(StatusType.Manual, source.getValueAsBoolean(Fields.Slot.STATUS_PLAY_ENABLED));
			if(source.isExist(Fields.Slot.DRIVE_STATUS_PLAY_ENABLED))
				result.setStatusPlayEnabled(StatusType.Drive, source.getValueAsBoolean(Fields.Slot.DRIVE_STATUS_PLAY_ENABLED));
			if(source.isExist(Fields.Slot.LOCATION_STATUS_PLAY_ENABLED))
				result.setStatusPlayEnabled(StatusType.Location, source.getValueAsBoolean(Fields.Slot.LOCATION_STATUS_PLAY_ENABLED));
			if(source.isExist(Fields.Slot.CALENDAR_STATUS_PLAY_ENABLED))
				result.setStatusPlayEnabled(StatusType.Calendar, source.getValueAsBoolean(Fields.Slot.CALENDAR_STATUS_PLAY_ENABLED));
			if(source.isExist(Fields.Slot.RECURRING_STATUS_PLAY_ENABLED))
				result.setStatusPlayEnabled(StatusType.Recurring, source.getValueAsBoolean(Fields.Slot.RECURRING_STATUS_PLAY_ENABLED));
			if(source.isExist(Fields.Slot.LET_THEM_PICK_ON))
				result.setLetThemPick(source.getValueAsBoolean(Fields.Slot.LET_THEM_PICK_ON));
			if(source.isExist(Fields.Slot.LET_THEM_KNOW_ON))
				result.setLetThemKnow(source.getValueAsBoolean(Fields.Slot.LET_THEM_KNOW_ON));
			if(source.isExist(Fields.Slot.LET_THEM_PICK_DATE))
				result.setLetThemPickDate(readDate(source, Fields.Slot.LET_THEM_PICK_DATE));
			if(source.isExist(Fields.Slot.LET_THEM_PICK_REQUEST_DATE))
				result.setLetThemPickRequestDate(readDate(source, Fields.Slot.LET_THEM_PICK_REQUEST_DATE));
			
			if(source.isExist(Fields.Slot.SHUFFLE_ACTIVATED))
				result.setShuffleActivated(source.getValueAsBoolean(Fields.Slot.SHUFFLE_ACTIVATED));
			if(source.isExist(Fields.Slot.SHUFFLE_STATUS_TONE_ACTIVATED))
				result.setShuffleStatusToneActivated(source.getValueAsBoolean(Fields.Slot.SHUFFLE_STATUS_TONE_ACTIVATED));
			if(source.isExist(Fields.Slot.SHUFFLE_UGC_TONE_ACTIVATED))
				result.setShuffleUgcToneActivated(source.getValueAsBoolean(Fields.Slot.SHUFFLE_UGC_TONE_ACTIVATED));
		}
		catch(Exception e) { e.printStackTrace(); }
		return result;
	}
	/**
	 * readPeople handles its own exceptions and may return null, in which case the slot is
	 * assigned a null person.
	 */
	private void readAssignedPeople(ISlot slot, IStructuredStorage source)
	{
		IPeople people = readPeople(source);
		slot.assignPeople(people);
	}
	/**
	 * The assigned tone is a nested structure under TONE, not a set of top-level keys.
	 */
	private void readAssignedRbt(ISlot slot, IStructuredStorage source)
	{
		try
		{
			if(source.isExist(Fields.Slot.TONE)==false) return;
			IRbt rbt = readRbt(source.getStructure(Fields.Slot.TONE));
			slot.assignRbt(rbt);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	/**
	 * An absent key leaves the slot's list as the Slot constructor made it. The shuffle step in
	 * readSlot then calls getCount on that list.
	 */
	private void readAssignedRbtList(ISlot slot, IStructuredStorage source)
	{
		try
		{
			if(source.isExist(Fields.Slot.TONE_LIST)==false) return;
			IRbtList rbtList = readRbtList(source.getArray(Fields.Slot.TONE_LIST));
			slot.assignRbtList(rbtList);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	private void readAssignedStatusRbtList(ISlot slot, IStructuredStorage source)
	{
		try
		{
			if(source.isExist(Fields.Slot.STATUS_TONE_LIST)==false) return;
			IRbtList rbtList = readRbtList(source.getArray(Fields.Slot.STATUS_TONE_LIST));
			slot.assignStatusRbtList(rbtList);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	private void readAssignedUgcRbtList(ISlot slot, IStructuredStorage source)
	{
		try
		{
			if(source.isExist(Fields.Slot.UGC_TONE_LIST)==false) return;
			IRbtList rbtList = readRbtList(source.getArray(Fields.Slot.UGC_TONE_LIST));
			slot.assignUgcRbtList(rbtList);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	/**
	 * SPECIAL_DAY_ON is read without an existence check. If that read throws, setSpecialOccasion
	 * is never called. When disabled, the occasion is still set with month 0, day 0 and a null
	 * tone.
	 */
	private void readSpecialDay(ISlot slot, IStructuredStorage source)
	{
		try
		{
			boolean is_enabled = source.getValueAsBoolean(Fields.Slot.SPECIAL_DAY_ON);
			IRbt rbt = null;
			int month = 0;
			int day = 0;
			
			if(is_enabled)
			{
				// Stored as "MM-DD"
				String value = source.getValueAsString(Fields.Slot.SPECIAL_DAY);
				// Example: "03-15" splits into month 3 and day 15. A value with any other number
				// of parts, such as "0315", keeps 0 and 0. A non-numeric part throws
				// NumberFormatException before setSpecialOccasion, so no occasion is set.
				String[] tokens = value!=null ? value.split("-"):null;
				if(tokens!=null && tokens.length==2)
				{
					month = Integer.parseInt(tokens[0]);
					day = Integer.parseInt(tokens[1]);
				}
				if(source.isExist(Fields.Slot.SPECIAL_DAY_TONE))
					rbt = readRbt(source.getStructure(Fields.Slot.SPECIAL_DAY_TONE));
			}
			slot.setSpecialOccasion(month, day, rbt, is_enabled);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	private void readAvatarImage(ISlot slot, IStructuredStorage source)
	{
		try
		{
			if(source.isExist(Fields.Slot.AVATAR_IMAGE)==false) return;
			IAvatar image = readAvatar(source.getStructure(Fields.Slot.AVATAR_IMAGE));
			slot.setAvatar(image);
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	
	/**
	 * Sections are written in a fixed order, and the method returns false at the first failure,
	 * leaving earlier keys in the target. Null parts are skipped, so their keys are absent, and
	 * readSlot's existence checks then leave the Slot defaults. All boolean flags are always
	 * written.
	 */
	@Override
	public boolean writeSlot(ISlot slot, IStructuredStorage target)
	{
		if(slot==null || target==null) return false;
		try
		{
			IPeople people = slot.getAssignedPeople();
			// The person is written into the slot's own structure, which matches readSlot reading
			// people keys from the top level.
			if(people!=null && writePeople(people, target)==false) return false;
			
			IRbt rbt = slot.getAssignedRbt();
			if(rbt!=null && writeRbt(rbt, target.setStructure(Fields.Slot.TONE))==false) return false;
			
			IRbtList rbtList = slot.getAssignedRbtList();
			if(rbtList!=null && writeRbtList(rbtList, target.setArray(Fields.Slot.TONE_LIST))==false) return false;
			
			IRbtList statusRbtList = slot.getAssignedStatusRbtList();
			if(statusRbtList!=null && writeRbtList(statusRbtList, target.setArray(Fields.Slot.STATUS_TONE_LIST))==false) return false;
			
			IRbtList ugcRbtList = slot.getAssignedUgcRbtList();
			if(ugcRbtList!=null && writeRbtList(ugcRbtList, target.setArray(Fields.Slot.UGC_TONE_LIST))==false) return false;
			
			ISpecialOccasion specialDay = slot.getSpecialOccasion();
			if(specialDay!=null)
			{
				// Example: month 3 and day 15 give "03-15", the form readSpecialDay splits on "-".
				String value = String.format("%02d-%02d", specialDay.getMonth(), specialDay.getDay());
				target.setValueAsString(Fields.Slot.SPECIAL_DAY, value);
				// The date string is written even when the occasion is disabled. readSpecialDay
				// parses it only when this flag is true.
				target.setValueAsBoolean(Fields.Slot.SPECIAL_DAY_ON, specialDay.isEnabled());
				IRbt specialRbt = specialDay.getRbt();
				// The special tone's write result is not checked, so a failure here does not make
				// writeSlot return false.
				if(specialRbt!=null)
					writeRbt(specialRbt, target.setStructure(Fields.Slot.SPECIAL_DAY_TONE));
			}
			
			IAvatar avatar = slot.getAvatar();
			// The avatar is nested under its own key and written by the inherited avatar helper.
			if(avatar!=null && writeAvatar(avatar, target.setStructure(Fields.Slot.AVATAR_IMAGE))==false) return false;
			
			target.setValueAsBoolean(Fields.Slot.LET_THEM_KNOW_ON, slot.isLetThemKnowOn());
			target.setValueAsBoolean(Fields.Slot.LET_THEM_PICK_ON, slot.isLetThemPickOn());
			target.setValueAsBoolean(Fields.Slot.STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Manual));
			target.setValueAsBoolean(Fields.Slot.DRIVE_STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Drive));
			target.setValueAsBoolean(Fields.Slot.LOCATION_STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Location));
			target.setValueAsBoolean(Fields.Slot.CALENDAR_STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Calendar));
			target.setValueAsBoolean(Fields.Slot.RECURRING_STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Recurring));
			target.setValueAsBoolean(Fields.Slot.AUTO_HOLIDAY_ENABLED, slot.isAutoHolidayEnabled());
			
			target.setValueAsBoolean(Fields.Slot.SHUFFLE_ACTIVATED, slot.isShuffleActivated());
			target.setValueAsBoolean(Fields.Slot.SHUFFLE_STATUS_TONE_ACTIVATED, slot.isShuffleStatusToneActivated());
			target.setValueAsBoolean(Fields.Slot.SHUFFLE_UGC_TONE_ACTIVATED, slot.isShuffleUgcToneActivated());
			
			writeDate(target, Fields.Slot.LET_THEM_PICK_DATE, slot.getLetThemPickDate());
			writeDate(target, Fields.Slot.LET_THEM_PICK_REQUEST_DATE, slot.getLetThemPickRequestDate());
			
			return true;
		}
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}
	
	
	
	/**
	 * These key strings are used by both reading and writing. Changing one breaks reading of data
	 * already stored under the old key.
	 */
	private abstract static class Fields
	{
		private abstract static class People
		{
			public static final String MSISDN = "msisdn";
			public static final String NAME = "name";
		}
		
		private abstract static class Rbt
		{
			public static final String ID = "id";
			public static final String TITLE = "title";
			public static final String ARTIST = "artist";
			public static final String TONE_TYPE = "toneType";
			/**
			 * The audio URL is stored under "previewUrl", and the contained list under
			 * "toneMetaList".
			 */
			public static final String AUDIO_URL = "previewUrl";
			public static final String LABEL = "label";
			public static final String IMAGE_URL = "imageUrl";
			public static final String CONTAINED_RBT_LIST = "toneMetaList";
			
			/**
			 * These are the exact, case-sensitive tokens that writeRbtType emits and readRbtType
			 * matches.
			 */
			public abstract static class RbtType
			{
				public static final String MUSIC = "MUSIC";
				public static final String STATUS = "STATUS";
				public static final String JUKEBOX = "JUKEBOX";
				public static final String UGC = "UGC";
				public static final String SYSTEM = "SYSTEM";
			}
		}
		
		/**
		 * Slot keys share one structure with the People keys, because people are read and written
		 * at the slot's top level. No slot key may equal "msisdn" or "name".
		 */
		private abstract static class Slot
		{
			public static final String TONE = "tone";
			public static final String TONE_LIST = "toneList";
			public static final String STATUS_TONE_LIST = "statusToneList";
			public static final String UGC_TONE_LIST = "ugcToneList";
			public static final String AVATAR_IMAGE = "avatarImage";
			public static final String AUTO_HOLIDAY_ENABLED = "autoHolidayEnabled";
			public static final String STATUS_PLAY_ENABLED = "statusPlayEnabled";
			public static final String DRIVE_STATUS_PLAY_ENABLED = "driveStatusPlayEnabled";
			public static final String LOCATION_STATUS_PLAY_ENABLED = "locationStatusPlayEnabled";
			public static final String CALENDAR_STATUS_PLAY_ENABLED = "calendarStatusPlayEnabled";
			public static final String RECURRING_STATUS_PLAY_ENABLED = "recurringStatusPlayEnabled";
			public static final String SPECIAL_DAY_ON = "specialOn";
			public static final String SPECIAL_DAY = "specialDay";
			public static final String SPECIAL_DAY_TONE = "specialTone";
			public static final String LET_THEM_PICK_ON = "letThemPickOn";
			public static final String LET_THEM_KNOW_ON = "letThemKnowOn";
			public static final String LET_THEM_PICK_DATE = "letThemPickDate";
			public static final String LET_THEM_PICK_REQUEST_DATE = "letThemPickRequestDate";
			public static final String SHUFFLE_ACTIVATED = "shuffleActivated";
			public static final String SHUFFLE_STATUS_TONE_ACTIVATED = "shuffleStatusToneActivated";
			public static final String SHUFFLE_UGC_TONE_ACTIVATED = "shuffleUgcToneActivated";
		}
	}
}
