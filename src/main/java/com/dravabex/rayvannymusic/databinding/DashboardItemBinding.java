/*
 * Maps the dashboard tile layout to typed fields. bind checks the root view's generated tag, then
 * mapBindings walks the view tree once and fills an array. Slot 0 of that array is the root, and
 * slots 1 and 2 are the views listed in sViewsWithIds. The layout has no variables or expressions,
 * so the binding overrides do nothing and setVariable accepts no variable.
 */
package com.dravabex.rayvannymusic.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravabex.rayvannymusic.R;

/** Binding of res/layout/dashboard_item.xml, as the data-binding generator writes it. */
public class DashboardItemBinding extends ViewDataBinding {

	/**
	 * Maps view ids to their slot in the bindings array; the root is not listed because it always
	 * takes slot 0.
	 */
	private static final SparseIntArray sViewsWithIds;
	static {
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.item_image, 1);
		sViewsWithIds.put(R.id.item_title, 2);
	}

	public final ConstraintLayout itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
		// The last argument is the number of observed fields, zero here.
		super(bindingComponent, root, 0);
		// 3 is the array size: the root plus the two id views; null means no included layouts.
		Object[] bindings = mapBindings(bindingComponent, root, 3, null, sViewsWithIds);
		this.itemRoot = (ConstraintLayout) bindings[0];
		// The generated tag is cleared once the root has been matched, and setRootTag then ties
		// the root to this binding.
		this.itemRoot.setTag(null);
		this.itemImage = (ImageView) bindings[1];
		this.itemTitle = (TextView) bindings[2];
		setRootTag(root);
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
	}

	@Override
	public boolean hasPendingBindings() {
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		return false;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	protected void executeBindings() {
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
		return bind(inflater.inflate(R.layout.dashboard_item, root, attachToRoot), bindingComponent);
	}

	public static DashboardItemBinding bind(View view, DataBindingComponent bindingComponent) {
		// A view inflated from any other layout lacks this tag, so binding it fails here instead
		// of with a wrong cast.
		if (!"layout/dashboard_item_0".equals(view.getTag())) {
			throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
		}
		return new DashboardItemBinding(bindingComponent, view);
	}
}
