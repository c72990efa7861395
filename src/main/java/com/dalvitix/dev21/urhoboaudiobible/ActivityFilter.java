package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Intent;

/** Decides whether a choice made in an ActivityChooserModel is dropped. */
interface ActivityFilter {

    /**
     * @param model the model the choice was made in
     * @param intent a copy of the intent that would start the chosen activity
     * @return true to drop the choice: it starts nothing and is not recorded in the history
     */
    boolean isFiltered(ActivityChooserModel model, Intent intent);
}
