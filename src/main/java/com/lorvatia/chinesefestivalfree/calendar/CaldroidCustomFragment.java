/*
 * Replaces Caldroid's grid factory so each month page is drawn by CaldroidCustomAdapter, given the
 * same month, year, caldroid data and extraData.
 */
package com.lorvatia.chinesefestivalfree.calendar;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

/**
 * Caldroid calendar whose month pages use the project's cells.
 */
public class CaldroidCustomFragment extends CaldroidFragment {

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidCustomAdapter(getActivity(), month, year,
                getCaldroidData(), extraData);
    }
}
