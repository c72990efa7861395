/*
 * When the attached dialog is cancelled, it cancels metadataTask, calls access$5100 and
 * access$4400, and removes dialog 3. It does nothing at all while metadataTask is null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class MetadataCancelListener implements DialogInterface.OnCancelListener
{
	final Audio41187 activity;
	
	MetadataCancelListener(Audio41187 act)
	{
		activity = act;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (activity.metadataTask != null)
		{
			activity.metadataTask.cancel(true);
			Audio41187.access$5100(activity);
			Audio41187.access$4400(activity);
			activity.removeDialog(3);
		}
	}

}
