// Stand-in for the Renren Connect SDK's RenrenWidgetListener: the answer of a widget (feed) dialog.
package com.renren.api.connect.android.view;

import android.os.Bundle;

public interface RenrenWidgetListener {
	public void onComplete(Bundle retParams);

	public void onCancel(Bundle retParams);

	public void onError(Bundle retParams);
}
