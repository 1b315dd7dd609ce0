/*
 * Contract for picking a requested number of people to recommend, optionally given a list of
 * outgoing phone numbers.
 */
package com.valsaro.metrorbt.domain.components.people_manager;

import com.valsaro.metrorbt.domain.model.people.IPeopleList;

import java.util.List;

public interface IPeopleRecommender {

    public IPeopleList recommend(int numberOfRecommeded);
    public IPeopleList recommend(int numberOfRecommeded, List<String> outgoingNumbers);
}
