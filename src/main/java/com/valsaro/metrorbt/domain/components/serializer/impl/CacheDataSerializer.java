/*
 * Converts slot, people, Rbt and image-source models to and from keyed structured storage, and
 * back again. writeSlot nests writePeople, writeRbt, writeRbtList and writeAvatar output under
 * per-slot keys, and readSlot mirrors that layout by checking each key with isExist before reading
 * it. Image sources are stored in a nested structure holding an integer kind tag plus that kind's
 * own fields, encoded by writeImageSource and decoded by readImageSource. Every method catches its
 * own exceptions and logs them: readers then return null or a partly filled object, and writers
 * return false. Instances come only from create, which needs a contact finder used when a person
 * has no stored photo.
 */
package com.valsaro.metrorbt.domain.components.serializer.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact.ImageSourceFromContact;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact_name.ImageSourceFromContactName;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.file.ContactImageFileManagementRule;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.file.ImageSourceFromFile;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.resource.ImageSourceFromResource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.uri.ImageSourceFromUri;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageSourceFromUrl;
import com.valsaro.metrorbt.domain.components.people_manager.impl.IContactFinder;
import com.valsaro.metrorbt.domain.components.slot_manager.impl.SlotImageChangeRule;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

import java.io.File;
import java.util.Date;

/**
 *@brief
 *    An CacheDataSerializer is able to read/write model classes data from/to structured storage.
 */
public class CacheDataSerializer extends SerializerBase {
    /**
     * The constructor is private, so create is the only way to get an instance. The finder goes to
     * SerializerBase, and readPeople later reaches it through
     * findContactByPhoneNumberAndPhoneName.
     */
    private CacheDataSerializer(IContactFinder contactFinder) {
        super(contactFinder);
    }

    /**
     *@brief
     *    Create and returns a new CacheDataSerializer instance.
     *@param contactFinder
     *    The contact finder component.
     *@return
     *    Returns a new CacheDataSerializer instance, or null if the contact finder is null.
     */
    public static CacheDataSerializer create(IContactFinder contactFinder) {
        // A missing finder gives no serializer at all, rather than one that would fail inside
        // readPeople's contact fallback.
        if (contactFinder == null) {
            return null;
        }
        return new CacheDataSerializer(contactFinder);
    }

    /**
     * Rebuilds an image source from a structure written by writeImageSource. It reads the kind
     * tag, then only the fields that belong to that kind. It returns null when the structure is
     * null, the tag is absent, the tag is unknown, or any read or create call throws.
     */
    private IImageSource readImageSource(IStructuredStorage structure) {
        // Callers pass nested structures straight from getStructure, so a null here simply means
        // no image.
        if (structure == null) {
            return null;
        }

        IImageSource imageSource = null;

        try {
            // A photo or album structure with no tag arises when writeImageSource could not match
            // the source's class. It then wrote nothing, and this reads back as no image.
            if (!structure.isExist(Fields.Image.TYPE)) {
                return null;
            }

            int type = structure.getValueAsInteger(Fields.Image.TYPE);
            // Each case must use the same ImageSourceType value and field keys as the matching
            // branch in writeImageSource, or stored images decode as the wrong kind.
            switch (type) {
            case ImageSourceType.IMAGE_SOURCE_FROM_RESOURCE:
                String resourceName = structure.getValueAsString(Fields.Image.ResourceType.RESOURCE_NAME);
                imageSource = ImageSourceFromResource.create(resourceName);
                break;

            case ImageSourceType.IMAGE_SOURCE_FROM_URI:
                String uriString = structure.getValueAsString(Fields.Image.UriType.URI);
                // The stored text is what Uri.toString produced on write, so parsing it gives back
                // an equivalent Uri.
                imageSource = ImageSourceFromUri.create(Uri.parse(uriString));
                break;

            case ImageSourceType.IMAGE_SOURCE_FROM_CONTACT_NAME_SIGNATURED:
                String name = structure.getValueAsString(Fields.Image.ContactNameSignaturedType.DISPLAY_NAME);
                int backgroundColor = structure.getValueAsInteger(Fields.Image.ContactNameSignaturedType.BACKGROUND_COLOR);
                imageSource = ImageSourceFromContactName.create(name, backgroundColor);
                break;

            case ImageSourceType.IMAGE_SOURCE_FROM_URL:
                String url = structure.getValueAsString(Fields.Image.UrlType.URL);
                imageSource = ImageSourceFromUrl.create(url);
                break;

            case ImageSourceType.IMAGE_SOURCE_FROM_CONTACTS:
                int     contactsId = structure.getValueAsInteger(Fields.Image.ContactsType.CONTACTS_ID);
                imageSource = ImageSourceFromContact.create(contactsId);
                break;

            case ImageSourceType.IMAGE_SOURCE_FROM_FILE:
                String fileName = structure.getValueAsString(Fields.Image.ImageFileType.FILE_NAME);
                // Only the name returned by getImageFileName was stored, and it is wrapped in a
                // File here exactly as written.
                imageSource = ImageSourceFromFile.create(new File(fileName));

                break;

            // An unknown tag leaves imageSource null without raising an error.
            default:
                break;
            }
        } catch (Exception error) {
            // An exception thrown before the assignment leaves imageSource null, so the caller
            // sees the same result as a missing image.
            error.printStackTrace();
        }

        return imageSource;
    }

    /**
     * Encodes an image source into the given structure as a kind tag plus that kind's fields. It
     * returns true only when one of the six known classes matched and every write succeeded.
     * readImageSource is its exact inverse.
     */
    private boolean writeImageSource(IImageSource imageSource, IStructuredStorage structure) {
        if ((imageSource == null) || (structure == null)) {
            return false;
        }

        try {
            // Every branch assigns its own tag, so this starting value never reaches storage by
            // itself.
            int type = ImageSourceType.IMAGE_SOURCE_FROM_RESOURCE;

            // The single-pass loop lets each matching branch break out to the success return,
            // while falling past all branches reaches return false.
            do {
                if (imageSource instanceof ImageSourceFromResource) {
                    ImageSourceFromResource resourceImage = (ImageSourceFromResource)imageSource;
                    type = ImageSourceType.IMAGE_SOURCE_FROM_RESOURCE;
                    // The tag is written together with that kind's fields, so a structure never
                    // holds fields without the tag that tells readImageSource how to read them.
                    structure.setValueAsInteger(Fields.Image.TYPE, type);
                    structure.setValueAsString(Fields.Image.ResourceType.RESOURCE_NAME, resourceImage.getResourceName());
                    break;
                }

                if (imageSource instanceof ImageSourceFromUri) {
                    ImageSourceFromUri uriImage = (ImageSourceFromUri)imageSource;
                    type = ImageSourceType.IMAGE_SOURCE_FROM_URI;
                    structure.setValueAsInteger(Fields.Image.TYPE, type);
                    // The URI is stored as text. readImageSource turns it back into a Uri with
                    // Uri.parse.
                    structure.setValueAsString(Fields.Image.UriType.URI, uriImage.getImageUri().toString());
                    break;
                }

                if (imageSource instanceof ImageSourceFromContactName) {
                    ImageSourceFromContactName nameSignatureImage = (ImageSourceFromContactName)imageSource;
                    type = ImageSourceType.IMAGE_SOURCE_FROM_CONTACT_NAME_SIGNATURED;
                    structure.setValueAsInteger(Fields.Image.TYPE, type);
                    structure.setValueAsString(Fields.Image.ContactNameSignaturedType.DISPLAY_NAME, nameSignatureImage.getName());
                    structure.setValueAsInteger(Fields.Image.ContactNameSignaturedType.BACKGROUND_COLOR, nameSignatureImage.getBackgroundColor());
                    break;
                }

                if (imageSource instanceof ImageSourceFromUrl) {
                    ImageSourceFromUrl urlImage = (ImageSourceFromUrl)imageSource;
                    type = ImageSourceType.IMAGE_SOURCE_FROM_URL;
                    structure.setValueAsInteger(Fields.Image.TYPE, type);
                    // The URL is stored through toString, and readImageSource passes that string
                    // directly to ImageSourceFromUrl.create.
                    structure.setValueAsString(Fields.Image.UrlType.URL, urlImage.getUrl().toString());
                    break;
                }

                if (imageSource instanceof ImageSourceFromContact) {
                    ImageSourceFromContact contactImage = (ImageSourceFromContact)imageSource;
                    type = ImageSourceType.IMAGE_SOURCE_FROM_CONTACTS;
                    structure.setValueAsInteger(Fields.Image.TYPE, type);
                    structure.setValueAsInteger(Fields.Image.ContactsType.CONTACTS_ID, contactImage.getContactId());
                    break;
                }

                if (imageSource instanceof ImageSourceFromFile) {
                    ImageSourceFromFile imageFile = (ImageSourceFromFile)imageSource;
                    type = ImageSourceType.IMAGE_SOURCE_FROM_FILE;
                    structure.setValueAsInteger(Fields.Image.TYPE, type);
                    structure.setValueAsString(Fields.Image.ImageFileType.FILE_NAME, imageFile.getImageFileName());
                    break;
                }

                // No class matched, so nothing, not even the tag, was written to the structure.
                return false;
            } while (false);
        } catch (Exception error) {
            // An exception can occur after some keys were already written, so the structure may be
            // partly filled even though false is returned.
            error.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     *@brief
     *    Read and returns the IPeople object from storage.
     *@param[in] in
     *    The storage to read from.
     *@return
     *    Returns the IPeople object that was written to the storage.
     */
    @Override
    public IPeople readPeople(IStructuredStorage in) {
        if (in == null) {
            return null;
        }

        IPeople people = null;

        try {
            String phoneNumber =  in.getValueAsString(Fields.People.PHONE_NUMBER);
            String displayName = in.getValueAsString(Fields.People.NAME);
            // The photo sits in its own nested structure. If it is absent or untagged, imageSource
            // is null and the contact fallback below runs.
            IImageSource imageSource = readImageSource(in.getStructure(Fields.People.PHOTO));

            // No stored photo: fall back to the matching contact and cache its photo as a file.
            if (imageSource == null) {
                IContact contact = findContactByPhoneNumberAndPhoneName(phoneNumber, displayName);
                if (contact != null) {
                    // The stored display name is replaced by the matched contact's name, even when
                    // the contact has no photo.
                    displayName = contact.getName();
                    if (contact.hasPhoto()) {
                        Context context = ListenApp.instance().context();
                        // The contact's bitmap is saved as a file keyed by phone number. The
                        // returned file source becomes this person's image, so a later writePeople
                        // stores it as a file-type image and the lookup is not needed again.
                        Bitmap photo = SlotImageChangeRule.getBitmapFromContact(context, contact.getId());
                        imageSource = ContactImageFileManagementRule.saveImageForPhoneNumber(context, phoneNumber, photo);
                    }
                }
            }
            // The image may still be null here, when no contact matched or the contact has no
            // photo. Any exception above leaves people null.
            people = com.valsaro.metrorbt.domain.model.people.impl.People.create(displayName, phoneNumber, imageSource);
        } catch (Exception error) {
            error.printStackTrace();
        }

        return people;
    }

    /**
     *@brief
     *    Write the IPeople object to storage.
     *@param[in] people
     *    the people to write to storage.
     *@param[in] out
     *    The storage to write to.
     *@return
     *    - Boolean::TRUE
     *        Indicating the operation succeed.
     *    - Boolean::FALSE
     *        Indicating the operation failed.
     */
    @Override
    public boolean writePeople(IPeople people, IStructuredStorage out) {
        if ((people == null) || (out == null)) {
            return false;
        }

        try {
            String phoneNumber = people.getPhoneNumber();
            String displayName = people.getName();
            // Null values are stored as empty strings, so a read returns "" rather than null for
            // these keys.
            out.setValueAsString(Fields.People.PHONE_NUMBER, (phoneNumber != null) ? phoneNumber : "");
            out.setValueAsString(Fields.People.NAME, (displayName != null) ? displayName : "");

            // The photo structure is created even when the person has no image source.
            // writeImageSource then writes nothing into it, and readPeople treats it as having no
            // photo.
            IStructuredStorage image = out.setStructure(Fields.People.PHOTO);
            // The outcome of the image write does not affect the result. Only exceptions from the
            // name, number or structure writes make this method return false.
            writeImageSource(people.getImageSource(), image);
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     *@brief
     *    Read and returns the IRbt object from storage.
     *@param[in] in
     *    The storage to read from.
     *@return
     *    Returns the IRbt object that was written to the storage.
     */
    @Override
    public IRbt readRbt(IStructuredStorage in) {
        if (in == null) {
            return null;
        }

        IRbt rbt = null;

        try {
            String id =        in.getValueAsString(Fields.Rbt.ID);
            String typeString = in.getValueAsString(Fields.Rbt.TYPE);

            // Reading depends on RbtType.parse accepting the string that writeRbt produced with
            // getType().toString().
            RbtType type = RbtType.parse(typeString);
            String title =     in.getValueAsString(Fields.Rbt.TITLE);
            String artist = in.getValueAsString(Fields.Rbt.ARTIST);
            String label = in.getValueAsString(Fields.Rbt.LABEL);

            IImageSource obj ;
            // For Ugc items the stored album image is ignored and the recording icon is used
            // instead. A default title is used only when the stored title is null, so an empty
            // title written by writeRbt is kept as it is.
            if (type == RbtType.Ugc) {
                obj = ImageSourceFromResource.create(R.drawable.icon_status_rec);
                if (title == null) {
                    title = ListenApp.instance().context().getString(R.string.recording_status_list_item_rec_title);
                }
            } else {
                obj = readImageSource(in.getStructure(Fields.Rbt.ALBUM_IMAGE));
            }

            String audioUrl = in.getValueAsString(Fields.Rbt.AUDIO);
            // The nested list is read only when its key exists. Otherwise containedRbtList is
            // null. readRbtList comes from SerializerBase.
            IRbtList containedRbtList = in.isExist(Fields.Rbt.CONTAINED_RBT_LIST) ? readRbtList(in.getArray(Fields.Rbt.CONTAINED_RBT_LIST)) : null;
            rbt = com.valsaro.metrorbt.domain.model.rbt.impl.Rbt.create(id, type, title, artist, label, obj, audioUrl, containedRbtList);
        } catch (Exception error) {
            // Any failure while reading or creating leaves rbt null.
            error.printStackTrace();
        }

        return rbt;
    }

    /**
     *@brief
     *    Read and returns the user-recorded IRbt object from storage, using the recording icon as its image.
     *@param[in] in
     *    The storage to read from.
     *@return
     *    Returns the IRbt object that was written to the storage.
     */
    @Override
    public IRbt readUgcRbt(IStructuredStorage in) {
        // Reads the same fields as readRbt, but it uses the recording icon for every type, never
        // reads the stored album image, and keeps a null title as null.
        if (in == null) {
            return null;
        }

        IRbt rbt = null;

        try {
            String id = in.getValueAsString(Fields.Rbt.ID);
            String typeString = in.getValueAsString(Fields.Rbt.TYPE);

            RbtType type = RbtType.parse(typeString);
            String title = in.getValueAsString(Fields.Rbt.TITLE);
            String artist = in.getValueAsString(Fields.Rbt.ARTIST);
            String label = in.getValueAsString(Fields.Rbt.LABEL);

            IImageSource obj = ImageSourceFromResource.create(R.drawable.icon_status_rec);
            String audioUrl = in.getValueAsString(Fields.Rbt.AUDIO);
            IRbtList containedRbtList = in.isExist(Fields.Rbt.CONTAINED_RBT_LIST) ? readRbtList(in.getArray(Fields.Rbt.CONTAINED_RBT_LIST)) : null;
            rbt = com.valsaro.metrorbt.domain.model.rbt.impl.Rbt.create(id, type, title, artist, label, obj, audioUrl, containedRbtList);
        } catch (Exception error) {
            error.printStackTrace();
        }

        return rbt;
    }

    /**
     *@brief
     *    Write the IRbt object to storage.
     *@param[in] rbt
     *    The IRbt object to write to storage.
     *@param[in] out
     *    The storage to write to.
     *@return
     *    - Boolean::TRUE
     *        Indicating the operation succeed.
     *    - Boolean::FALSE
     *        Indicating the operation failed.
     */
    @Override
    public boolean writeRbt(IRbt rbt, IStructuredStorage out) {
        if ((rbt == null) || (out == null)) {
            return false;
        }

        try {
            String id = rbt.getId();
            String title = rbt.getTitle();
            String artist = rbt.getArtist();
            // getType must not be null. A null type throws here, the catch below handles it, and
            // the method returns false before any key is written.
            String type = rbt.getType().toString();
            String audioUrl = rbt.getAudioUrl();
            String label = rbt.getLabel();
            // Null strings become "" on write, matching the empty-string convention used in
            // writePeople.
            out.setValueAsString(Fields.Rbt.ID, (id != null) ? id : "");
            out.setValueAsString(Fields.Rbt.TITLE, (title != null) ? title : "");
            out.setValueAsString(Fields.Rbt.ARTIST, (artist != null) ? artist : "");
            out.setValueAsString(Fields.Rbt.TYPE, (type != null) ? type : "");
            out.setValueAsString(Fields.Rbt.AUDIO, (audioUrl != null) ? audioUrl : "");
            out.setValueAsString(Fields.Rbt.LABEL, (label != null) ? label : "");

            IStructuredStorage image = out.setStructure(Fields.Rbt.ALBUM_IMAGE);
            // The result of the image write is ignored. For Ugc items readRbt discards this image
            // anyway and uses its own icon.
            writeImageSource(rbt.getImageSource(), image);

            // The contained-list array is always created, so readRbt finds the key on a structure
            // written here. If writeRbtList fails, false is returned but the scalar fields and the
            // image stay written.
            IIndexedStorage array = out.setArray(Fields.Rbt.CONTAINED_RBT_LIST);
            if (!writeRbtList(rbt.getContainedRbtList(), array)) {
                return false;
            }
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Rebuilds a slot from the layout writeSlot produces. Optional parts are assigned only when
     * their keys exist, while every flag is read unconditionally.
     */
    @Override
    public ISlot readSlot(IStructuredStorage in) {
        if (in == null) {
            return null;
        }

        com.valsaro.metrorbt.domain.model.slot.impl.Slot slot = null;

        try {
            // The slot is created before any field is read, so an exception partway through
            // returns a partly filled slot rather than null.
            slot = new com.valsaro.metrorbt.domain.model.slot.impl.Slot();
            // writeSlot leaves out null parts, so each assignment here depends on the key being
            // present and the slot keeps its own default otherwise.
            if (in.isExist(Fields.Slot.ASSIGNED_PEOPLE)) {
                IPeople people = readPeople(in.getStructure(Fields.Slot.ASSIGNED_PEOPLE));
                slot.assignPeople(people);
            }

            if (in.isExist(Fields.Slot.ASSIGNED_RBT)) {
                IRbt rbt = readRbt(in.getStructure(Fields.Slot.ASSIGNED_RBT));
                slot.assignRbt(rbt);
            }

            if (in.isExist(Fields.Slot.ASSIGNED_RBT_LIST)) {
                IRbtList rbtList = readRbtList(in.getArray(Fields.Slot.ASSIGNED_RBT_LIST));
                slot.assignRbtList(rbtList);
            }

            if (in.isExist(Fields.Slot.ASSIGNED_STATUS_RBT_LIST)) {
                IRbtList rbtList = readRbtList(in.getArray(Fields.Slot.ASSIGNED_STATUS_RBT_LIST));
                slot.assignStatusRbtList(rbtList);
            }

            if (in.isExist(Fields.Slot.ASSIGNED_UGC_RBT_LIST)) {
                IRbtList rbtList = readRbtList(in.getArray(Fields.Slot.ASSIGNED_UGC_RBT_LIST));
                slot.assignUgcRbtList(rbtList);
            }

            if (in.isExist(Fields.Slot.SPECIAL_DAY)) {
                // Stored as "MM-dd".
                String temp = in.getValueAsString(Fields.Slot.SPECIAL_DAY);
                // If the stored text does not split into exactly two parts, month and day stay 0.
                // For example "03-15" splits into "03" and "15", giving month 3 and day 15.
                int month = 0;
                int day = 0;
                String[] values;

                if (temp != null && (values = temp.split("-")).length == 2) {
                    // A non-numeric part throws NumberFormatException. The outer catch then
                    // returns the slot without the special occasion, avatar, flags or dates, since
                    // those come later.
                    month = Integer.parseInt(values[0]);
                    day = Integer.parseInt(values[1]);
                }
                // The special-occasion Rbt is optional. writeSlot writes it only when the occasion
                // has one.
                IRbt rbt = in.isExist(Fields.Slot.SPECIAL_DAY_RBT) ? readRbt(in.getStructure(Fields.Slot.SPECIAL_DAY_RBT)) : null;
                // Read only inside this branch, because writeSlot writes the on flag only together
                // with the date.
                boolean isSpecialOccasionOn =in.getValueAsBoolean(Fields.Slot.SPECIAL_DAY_ON);
                slot.setSpecialOccasion(month, day, rbt, isSpecialOccasionOn);
            }

            if (in.isExist(Fields.Slot.AVATAR_IMAGE)) {
                slot.setAvatar(readAvatar(in.getStructure(Fields.Slot.AVATAR_IMAGE)));
            }

            // Flags are read without isExist checks, because writeSlot writes every one of them on
            // each call.
            boolean autoHolidayEnabled = in.getValueAsBoolean(Fields.Slot.AUTO_HOLIDAY_ENABLED);
            boolean statusPlayEnabled = in.getValueAsBoolean(Fields.Slot.STATUS_PLAY_ENABLED);
            boolean driveStatusPlayEnabled = in.getValueAsBoolean(Fields.Slot.DRIVE_STATUS_PLAY_ENABLED);
            boolean locationStatusPlayEnabled = in.getValueAsBoolean(Fields.Slot.LOCATION_STATUS_PLAY_ENABLED);
            boolean calendarStatusPlayEnabled = in.getValueAsBoolean(Fields.Slot.CALENDAR_STATUS_PLAY_ENABLED);
            boolean recurringStatusPlayEnabled = in.getValueAsBoolean(Fields.Slot.RECURRING_STATUS_PLAY_ENABLED);
            boolean letThemPickOn = in.getValueAsBoolean(Fields.Slot.LET_THEM_PICK_ON);
            boolean letThemKnowOn = in.getValueAsBoolean(Fields.Slot.LET_THEM_KNOW_ON);
            boolean shuffleActivated = in.getValueAsBoolean(Fields.Slot.SHUFFLE_ACTIVATED);
            boolean shuffleStatusToneActivated = in.getValueAsBoolean(Fields.Slot.SHUFFLE_STATUS_TONE_ACTIVATED);
            boolean shuffleUgcToneActivated = in.getValueAsBoolean(Fields.Slot.SHUFFLE_UGC_TONE_ACTIVATED);

            // The Manual status type uses the plain STATUS_PLAY_ENABLED key, while each other type
            // has its own key.
            slot.setStatusPlayEnabled(StatusType.Manual, statusPlayEnabled);
            slot.setStatusPlayEnabled(StatusType.Drive, driveStatusPlayEnabled);
            slot.setStatusPlayEnabled(StatusType.Location, locationStatusPlayEnabled);
            slot.setStatusPlayEnabled(StatusType.Calendar, calendarStatusPlayEnabled);
            slot.setStatusPlayEnabled(StatusType.Recurring, recurringStatusPlayEnabled);
            slot.setLetThemPick(letThemPickOn);
            slot.setLetThemKnow(letThemKnowOn);
            slot.setAutoHolidayEnabled(autoHolidayEnabled);
            slot.setShuffleActivated(shuffleActivated);
            slot.setShuffleStatusToneActivated(shuffleStatusToneActivated);
            slot.setShuffleUgcToneActivated(shuffleUgcToneActivated);

            // readDate and writeDate come from SerializerBase, so the date encoding is whatever
            // they use for these keys.
            Date letThemPickDate = readDate(in, Fields.Slot.LET_THEM_PICK_DATE);
            Date letThemPickRequestDate = readDate(in, Fields.Slot.LET_THEM_PICK_REQUEST_DATE);

            slot.setLetThemPickDate(letThemPickDate);
            slot.setLetThemPickRequestDate(letThemPickRequestDate);
        } catch(Exception error) {
            error.printStackTrace();
        }

        return slot;
    }

    /**
     *@brief
     *    Write the ISlot object to the output storage.
     *@param[in] slot
     *    An ISlot object to write to storage.
     *@param[in] out
     *    A storage to write the ISlot object to.
     *@return
     *    The operation result will be returned.
     *@retval Boolean::TRUE
     *    Indicate that the operation succeeded.
     *@retval Boolean::FALSE
     *    Indicate the operation failed.
     */
    @Override
    public boolean writeSlot(ISlot slot, IStructuredStorage out) {
        // Writes a slot's parts under the Fields.Slot keys. Null parts are skipped entirely so
        // readSlot's isExist checks can tell them apart. Only exceptions make it return false.
        if (slot == null || out == null) {
            return false;
        }

        try {
            IPeople assignedPeople = slot.getAssignedPeople();
            if (assignedPeople != null) {
                // The nested writers' boolean results are not checked anywhere in this method, so
                // a failed nested write still lets writeSlot return true.
                writePeople(assignedPeople, out.setStructure(Fields.Slot.ASSIGNED_PEOPLE));
            }

            IRbt assignedRbt = slot.getAssignedRbt();
            if (assignedRbt != null) {
                writeRbt(assignedRbt, out.setStructure(Fields.Slot.ASSIGNED_RBT));
            }

            IRbtList assignedRbtList = slot.getAssignedRbtList();
            if (assignedRbtList != null) {
                writeRbtList(assignedRbtList, out.setArray(Fields.Slot.ASSIGNED_RBT_LIST));
            }

            IRbtList assignedStatusRbtList = slot.getAssignedStatusRbtList();
            if (assignedStatusRbtList != null) {
                writeRbtList(assignedStatusRbtList, out.setArray(Fields.Slot.ASSIGNED_STATUS_RBT_LIST));
            }

            IRbtList assignedUgcRbtList = slot.getAssignedUgcRbtList();
            if (assignedUgcRbtList != null) {
                writeRbtList(assignedUgcRbtList, out.setArray(Fields.Slot.ASSIGNED_UGC_RBT_LIST));
            }

            ISpecialOccasion specialOccasion = slot.getSpecialOccasion();
            if (specialOccasion != null) {
                // Pads both numbers to two digits. For example month 3 and day 5 give "03-05",
                // which readSlot splits on "-" and parses back to 3 and 5.
                String month_day = String.format(SPECIAL_DAY_FORMAT, specialOccasion.getMonth(), specialOccasion.getDay());
                out.setValueAsString(Fields.Slot.SPECIAL_DAY, month_day);
                // The on flag is stored only next to the date, because readSlot reads it only
                // inside its special-day branch.
                out.setValueAsBoolean(Fields.Slot.SPECIAL_DAY_ON, specialOccasion.isEnabled());

                IRbt rbt = specialOccasion.getRbt();
                if (rbt != null) {
                    writeRbt(rbt, out.setStructure(Fields.Slot.SPECIAL_DAY_RBT));
                }
            }

            IAvatar avatar = slot.getAvatar();
            if (avatar != null) {
            	writeAvatar(avatar, out.setStructure(Fields.Slot.AVATAR_IMAGE));
            }

            // All flags and both dates are written on every call, whatever their values, because
            // readSlot reads them unconditionally.
            out.setValueAsBoolean(Fields.Slot.LET_THEM_KNOW_ON, slot.isLetThemKnowOn());
            out.setValueAsBoolean(Fields.Slot.LET_THEM_PICK_ON, slot.isLetThemPickOn());
            out.setValueAsBoolean(Fields.Slot.STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Manual));
            out.setValueAsBoolean(Fields.Slot.DRIVE_STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Drive));
            out.setValueAsBoolean(Fields.Slot.LOCATION_STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Location));
            out.setValueAsBoolean(Fields.Slot.CALENDAR_STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Calendar));
            out.setValueAsBoolean(Fields.Slot.RECURRING_STATUS_PLAY_ENABLED, slot.isStatusPlayEnabled(StatusType.Recurring));
            out.setValueAsBoolean(Fields.Slot.AUTO_HOLIDAY_ENABLED, slot.isAutoHolidayEnabled());
            out.setValueAsBoolean(Fields.Slot.SHUFFLE_ACTIVATED, slot.isShuffleActivated());
            out.setValueAsBoolean(Fields.Slot.SHUFFLE_STATUS_TONE_ACTIVATED, slot.isShuffleStatusToneActivated());
            out.setValueAsBoolean(Fields.Slot.SHUFFLE_UGC_TONE_ACTIVATED, slot.isShuffleUgcToneActivated());

            // Dates are passed to SerializerBase.writeDate as returned, and may be null there.
            writeDate(out, Fields.Slot.LET_THEM_PICK_DATE, slot.getLetThemPickDate());
            writeDate(out, Fields.Slot.LET_THEM_PICK_REQUEST_DATE, slot.getLetThemPickRequestDate());
        } catch (Exception error) {
            error.printStackTrace();
            // Keys written before the exception remain in the output even though false is
            // returned.
            return false;
        }

        return true;
    }

    /**
     * These key names are what the stored data contains, so renaming one makes existing entries
     * unreadable under the new name. Repeated strings do not clash because each set lives in its
     * own structure: the image "type" sits inside the album_image or photo structure, apart from
     * the Rbt "type", and the name-signature "name" sits inside photo, apart from the people
     * "name".
     */
    private abstract static class Fields {
        public abstract static class People {
            public static final String PHONE_NUMBER = "phone_number";
            public static final String NAME = "name";
            public static final String PHOTO = "photo";
        }

        public abstract static class Rbt {
            public static final String ID = "id";
            public static final String TITLE = "title";
            public static final String ARTIST = "artist";
            public static final String TYPE = "type";
            public static final String ALBUM_IMAGE = "album_image";
            public static final String AUDIO = "audio";
            public static final String LABEL = "LABEL";
            public static final String CONTAINED_RBT_LIST = "containedRbtList";
        }

        public abstract static class Slot {
            public static final String ASSIGNED_PEOPLE = "assigned_people";
            public static final String ASSIGNED_RBT = "assigned_rbt";
            public static final String ASSIGNED_RBT_LIST = "assigned_rbt_list";
            public static final String ASSIGNED_STATUS_RBT_LIST = "assigned_status_rbt_list";
            public static final String ASSIGNED_UGC_RBT_LIST = "assigned_ugc_rbt_list";
            public static final String SPECIAL_DAY = "special_occasion_date";
            public static final String SPECIAL_DAY_RBT = "special_occasion_rbt";
            public static final String SPECIAL_DAY_ON = "special_occasion_on";
            public static final String AVATAR_IMAGE = "avatarImage";
            public static final String LET_THEM_KNOW_ON = "letThemKnowOn";
            public static final String LET_THEM_PICK_ON = "letThemPicKOn";
            public static final String STATUS_PLAY_ENABLED = "statusPlayEnabled";
            public static final String DRIVE_STATUS_PLAY_ENABLED = "driveStatusPlayEnabled";
            public static final String LOCATION_STATUS_PLAY_ENABLED = "locationStatusPlayEnabled";
            public static final String CALENDAR_STATUS_PLAY_ENABLED = "calendarStatusPlayEnabled";
            public static final String RECURRING_STATUS_PLAY_ENABLED = "recurringStatusPlayEnabled";
            public static final String AUTO_HOLIDAY_ENABLED = "autoHolidayEnabled";
            public static final String SHUFFLE_ACTIVATED = "shuffleActivated";
            public static final String SHUFFLE_STATUS_TONE_ACTIVATED = "shuffleStatusToneActivated";
            public static final String SHUFFLE_UGC_TONE_ACTIVATED = "shuffleUgcToneActivated";
            public static final String LET_THEM_PICK_DATE = "letThemPickDate";
            public static final String LET_THEM_PICK_REQUEST_DATE = "letThemPickRequestDate";
        }

        public abstract static class Image {
            public static final String TYPE = "type";

            public abstract static class ResourceType {
                public static final String RESOURCE_NAME = "resource_name";
            }

            public abstract static class UriType {
                public static final String URI = "uri";
            }

            public abstract static class ContactNameSignaturedType {
                public static final String DISPLAY_NAME = "name";
                public static final String BACKGROUND_COLOR = "color";
            }

            public abstract static class UrlType {
                public static final String URL = "url";
            }

            public abstract static class ContactsType {
                public static final String CONTACTS_ID = "contactsId";
            }

            public abstract static class ImageFileType {
                public static final String FILE_NAME = "fileName";
            }
        }
    }

    /**
     * These tags are written into storage by writeImageSource and decoded by readImageSource.
     * Changing or reusing a value makes images written earlier decode as a different kind.
     */
    private abstract static class ImageSourceType {
        public static final int IMAGE_SOURCE_FROM_RESOURCE = 0;
        public static final int IMAGE_SOURCE_FROM_URI = 1;
        public static final int IMAGE_SOURCE_FROM_CONTACT_NAME_SIGNATURED = 2;
        public static final int IMAGE_SOURCE_FROM_URL = 3;
        public static final int IMAGE_SOURCE_FROM_CONTACTS = 4;
        public static final int IMAGE_SOURCE_FROM_FILE = 5;
    }

    /**
     * Month and day are zero-padded to two digits and joined by "-", the layout readSlot expects
     * when it splits the stored value.
     */
    private static final String SPECIAL_DAY_FORMAT = "%02d-%02d";
    private static final String SPECIAL_DAY_DATE_FORMAT = "MM-dd";
}
