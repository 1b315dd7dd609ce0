package com.valsaro.metrorbt.domain.components.list;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.slot.ISlot;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Play To targets in order: people-assigned slots, then the slot for others, then groups. Null
 * entries are skipped. List methods delegate to the inner linked list.
 */
public class PlayToList implements List<IPlayTo> {
	private List<IPlayTo> playToList = new LinkedList<>();

	public PlayToList() {

		// Either manager may be missing. Its section is then left out and the rest of the list is
		// still built.
		ISlotManager slotManager = ListenApp.instance().slotManager();
		if(slotManager != null) {
			for(ISlot  slot : slotManager.getPeopleAssignedSlots()) {
				if(slot != null) playToList.add(slot);
			}
			// The others slot always comes after every people slot and before any group.
			ISlot slot = slotManager.getSlotForOthers();
			if(slot != null) playToList.add(slot);
		}

		IGroupManager groupManager = ListenApp.instance().groupManager();
		if(groupManager != null) {
			for(IGroup group : groupManager.getGroupList()) {
				if(group != null) playToList.add(group);
			}
		}
	}
	
	/**
	 * Check if all items on "Play To" list have been enabled for the specific
	 * Status play
	 *
	 * @param status Status type to check
	 *
	 * @return true if enable everything
	 */
	public boolean isAllStatusPlayEnabled(StatusType status) {
		// An empty list counts as all enabled.
		for(IPlayTo playTo : playToList) {
			if(!playTo.isStatusPlayEnabled(status)) return false;
		}
		
		return true;
	}
	
	/**
	 * Check if all items on "Play To" list have been disabled for the specific
	 * Status play
	 *
	 * @param status Status type to check
	 *
	 * @return true if disabled everything
	 */
	public boolean isAllStatusPlayDisabled(StatusType status) {
		// An empty list also counts as all disabled, so with no items both this check and
		// isAllStatusPlayEnabled return true.
		for(IPlayTo playTo : playToList) {
			if(playTo.isStatusPlayEnabled(status)) return false;
		}
		
		return true;
	}
	
	/**
	 * Check if all items on "Play To" list have been enabled for the specific
	 * Auto holidays
	 * You can call this method to get "parent" checkbox
	 *
	 * @return true if enabled all checkbox
	 */
	public boolean isAllAutoHolidayEnabled() {
		// The same empty-list rule applies here: with no items, this and isAllAutoHolidayDisabled
		// both return true.
		for(IPlayTo playTo : playToList) {
			if(!playTo.isAutoHolidayEnabled()) return false;
		}
		
		return true;
	}
	
	/**
	 * Check if all items on "Play To" list have been disabled for the specific
	 * Auto holidays
	 * You can call this method to get "parent" checkbox
	 *
	 * @return true if disabled all checkbox
	 */
	public boolean isAllAutoHolidayDisabled() {
		// True when every item is disabled, and also when there are no items. Callers that need a
		// mixed "parent" state should check both methods.
		for(IPlayTo playTo : playToList) {
			if(playTo.isAutoHolidayEnabled()) return false;
		}
		
		return true;
	}
	
	//
	// Wrapping functions
	//
	@Override
	public void add(int location, IPlayTo object) {
		playToList.add(location, object);
	}
	
	@Override
	public boolean add(IPlayTo object) {
		return playToList.add(object);
	}
	
	@Override
	public boolean addAll(int location, Collection<? extends IPlayTo> collection) {
		return playToList.addAll(location, collection);
	}
	
	@Override
	public boolean addAll(Collection<? extends IPlayTo> collection) {
		return playToList.addAll(collection);
	}
	
	@Override
	public void clear() {
		playToList.clear();
	}
	
	@Override
	public boolean contains(Object object) {
		return playToList.contains(object);
	}
	
	@Override
	public boolean containsAll(Collection<?> collection) {
		return playToList.containsAll(collection);
	}
	
	@Override
	public IPlayTo get(int location) {
		return playToList.get(location);
	}
	
	@Override
	public int indexOf(Object object) {
		return playToList.indexOf(object);
	}
	
	@Override
	public boolean isEmpty() {
		return playToList.isEmpty();
	}
	
	@Override
	public Iterator<IPlayTo> iterator() {
		return playToList.iterator();
	}
	
	@Override
	public int lastIndexOf(Object object) {
		return playToList.lastIndexOf(object);
	}
	
	@Override
	public ListIterator<IPlayTo> listIterator() {
		return playToList.listIterator();
	}
	
	@Override
	public ListIterator<IPlayTo> listIterator(int location) {
		return playToList.listIterator(location);
	}
	
	@Override
	public IPlayTo remove(int location) {
		return playToList.remove(location);
	}
	
	@Override
	public boolean remove(Object object) {
		return playToList.remove(object);
	}
	
	@Override
	public boolean removeAll(Collection<?> collection) {
		return playToList.removeAll(collection);
	}
	
	@Override
	public boolean retainAll(Collection<?> collection) {
		return playToList.retainAll(collection);
	}
	
	@Override
	public IPlayTo set(int location, IPlayTo object) {
		return playToList.set(location, object);
	}
	
	@Override
	public int size() {
		return playToList.size();
	}
	
	@Override
	public List<IPlayTo> subList(int start, int end) {
		return playToList.subList(start, end);
	}
	
	@Override
	public Object[] toArray() {
		return playToList.toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] array) {
		return playToList.toArray(array);
	}
}
