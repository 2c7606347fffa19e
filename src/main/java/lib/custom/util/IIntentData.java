/*
 * Declares one callback through which an implementer is handed an Android Intent.
 */
package lib.custom.util;

import android.content.Intent;

public interface IIntentData {
	public void setData(Intent intent);
}
