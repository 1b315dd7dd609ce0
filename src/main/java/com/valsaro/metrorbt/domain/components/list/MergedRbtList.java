/*
 * The constructor fills a LinkedList from the app singleton's store. It adds an all-shuffle entry
 * first, then the tone of each merged purchased music and jukebox entry, and the app's ring entry
 * last. The lookup helpers search by type and id or by equality and fall back to an empty tone or
 * -1. Every List method forwards unchanged to the inner list.
 */
package com.valsaro.metrorbt.domain.components.list;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class MergedRbtList implements List<IRbt>{
	private List<IRbt> mergedRbtList = new LinkedList<>();
	
	public MergedRbtList() {
		// With no store nothing is added, not even the shuffle or ring entries, so lookups return
		// the empty tone or -1.
		if(ListenApp.instance().store() == null) return;
		
		mergedRbtList.add(Rbt.createAllShuffle());
		
		// A null purchased list is skipped, which leaves only the shuffle and ring entries.
		IPurchasedRbtList purchasedRbtList = ListenApp.instance().store().getMergedPurchasedMusicAndJukeboxRbts();
		if(purchasedRbtList != null) {
			for(IPurchasedRbt pRbt : purchasedRbtList) mergedRbtList.add(pRbt.getRbt());
		}
		
		mergedRbtList.add(ListenApp.instance().getRingRingRing());
	}
	
	/**
	 * Find Rbt reference in the local storage
	 * If not find return empty rbt
	 * @param type Rbt type
	 * @param id unique id
	 * @return corresponding Rbt if it in the list
	 */
	public IRbt findRbtByTypeAndId(RbtType type, String id) {
		for(IRbt rbt : mergedRbtList) {
			// The first match wins; the type is compared by identity and the id ignoring case, so
			// "AbC" matches "abc".
			if((rbt.getType() == type) && rbt.getId().equalsIgnoreCase(id)) {
				return rbt;
			}
		}
		
		// No match yields Rbt.createEmpty() rather than null.
		return Rbt.createEmpty();
	}
	
	/**
	 * Find location of the IRbt inner objects
	 * @param rbt IRbt instance
	 * @return index in the inner list
	 */
	public int findLocationByRbt(IRbt rbt) {
		for(int index = 0; index < mergedRbtList.size(); index++){
			IRbt current = mergedRbtList.get(index);
			// A null argument never matches, so the scan ends at -1; null entries in the list are
			// skipped.
			if((current != null) &&
					(rbt != null) && (current.equals(rbt))) {
				return index;
			}
		}
		
		// -1 marks absence and pairs with the int overload below, which maps -1 to the empty tone.
		return -1;
	}
	
	/**
	 * Find index of the rbt in the inner list. If location less than 0 - return empty rbt
	 * @param location
	 * @return Rbt instance or Rbt.createEmpty()
	 */
	public IRbt findLocationByRbt(int location) {
		// Only negative indexes are guarded; an index at or past size() throws
		// IndexOutOfBoundsException from the inner list.
		if(location < 0 ) return Rbt.createEmpty();
		
		return mergedRbtList.get(location);
	}
	
	@Override
	public void add(int location, IRbt object) {
		mergedRbtList.add(location, object);
	}
	
	@Override
	public boolean add(IRbt object) {
		return mergedRbtList.add(object);
	}
	
	@Override
	public boolean addAll(int location, Collection<? extends IRbt> collection) {
		return mergedRbtList.addAll(location, collection);
	}
	
	@Override
	public boolean addAll(Collection<? extends IRbt> collection) {
		return mergedRbtList.addAll(collection);
	}
	
	@Override
	public void clear() {
		mergedRbtList.clear();
	}
	
	@Override
	public boolean contains(Object object) {
		return mergedRbtList.contains(object);
	}
	
	@Override
	public boolean containsAll(Collection<?> collection) {
		return mergedRbtList.containsAll(collection);
	}
	
	@Override
	public IRbt get(int location) {
		return mergedRbtList.get(location);
	}
	
	@Override
	public int indexOf(Object object) {
		return mergedRbtList.indexOf(object);
	}
	
	@Override
	public boolean isEmpty() {
		return mergedRbtList.isEmpty();
	}
	
	@Override
	public Iterator<IRbt> iterator() {
		return mergedRbtList.iterator();
	}
	
	@Override
	public int lastIndexOf(Object object) {
		return mergedRbtList.lastIndexOf(object);
	}
	
	@Override
	public ListIterator<IRbt> listIterator() {
		return mergedRbtList.listIterator();
	}
	
	@Override
	public ListIterator<IRbt> listIterator(int location) {
		return mergedRbtList.listIterator(location);
	}
	
	@Override
	public IRbt remove(int location) {
		return mergedRbtList.remove(location);
	}
	
	@Override
	public boolean remove(Object object) {
		return mergedRbtList.remove(object);
	}
	
	@Override
	public boolean removeAll(Collection<?> collection) {
		return mergedRbtList.removeAll(collection);
	}
	
	@Override
	public boolean retainAll(Collection<?> collection) {
		return mergedRbtList.retainAll(collection);
	}
	
	@Override
	public IRbt set(int location, IRbt object) {
		return mergedRbtList.set(location, object);
	}
	
	@Override
	public int size() {
		return mergedRbtList.size();
	}
	
	@Override
	public List<IRbt> subList(int start, int end) {
		// The returned view is backed by the inner list, so changes made through it alter this
		// list.
		return mergedRbtList.subList(start, end);
	}
	
	@Override
	public Object[] toArray() {
		return mergedRbtList.toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] array) {
		return mergedRbtList.toArray(array);
	}
}
