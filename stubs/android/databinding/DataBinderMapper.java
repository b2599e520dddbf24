// Stand-in: the data-binding compiler generates this mapper for each app (the library reads
// TARGET_MIN_SDK from it and DataBindingUtil looks bindings up through it). This build runs no
// data-binding compiler, so it is written here for the app's one binding layout, dashboard_item.
package android.databinding;

import android.view.View;

import com.dravabex.rayvannymusic.R;
import com.dravabex.rayvannymusic.databinding.DashboardItemBinding;

class DataBinderMapper {
	final static int TARGET_MIN_SDK = 16;

	public DataBinderMapper() {
	}

	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
		if (layoutId == R.layout.dashboard_item) {
			return DashboardItemBinding.bind(view, bindingComponent);
		}
		return null;
	}

	ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
		return null;
	}

	int getLayoutId(String tag) {
		return "layout/dashboard_item_0".equals(tag) ? R.layout.dashboard_item : 0;
	}

	String convertBrIdToString(int id) {
		return id == 0 ? "_all" : null;
	}
}
