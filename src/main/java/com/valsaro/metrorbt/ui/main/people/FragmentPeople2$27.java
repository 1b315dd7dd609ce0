/*
 * Asks the recommender for up to 25 people, using the given phone-number list, on whatever thread
 * calls run(). It then posts the caching and screen setup to the handler.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.os.Handler;

import com.valsaro.metrorbt.domain.model.people.IPeopleList;

import java.util.List;

class FragmentPeople2$27 implements Runnable {

    final FragmentPeople2 this$0;
    final Handler val$handler;
    final List val$phoneNumberFilter;

    FragmentPeople2$27(FragmentPeople2 fragmentpeople2, List list, Handler handler) {
        this$0 = fragmentpeople2;
        val$phoneNumberFilter = list;
        val$handler = handler;
    }

    public void run() {
        // This call blocks the calling thread until the recommender returns.
        final IPeopleList list = this$0.mRecommender.recommend(25, val$phoneNumberFilter);
        val$handler.post(new Runnable() { //hand the result over to the handler's thread
            public void run() {
                // The list is cached first, so the music and slot setup that follow, and the
                // onResume at the end, run after the recommended people are stored.
                this$0.recommendationIsCompletedSoCacheRecommendedPeopleAndStartImageCaching(list);
                this$0.initMusicForDefault();
                this$0.initSlotPeople();
                this$0.onResume(); //load slot people as recommender call has finished
            }

        });
    }
}
