/*
 * Pairs a view binder with a field binder and acts as a consumer of entities: construction
 * attaches the view binder to the field binder once, and each accepted entity is passed to
 * binder.bind.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.function.Consumer;

public class ObjectBind<View, Value, Entity> implements Consumer<Entity> {

	final IValueBind<View, Value> viewBinder;
	final FieldBinder<Entity, Value, View> binder;

	public IValueBind<View, Value> getViewBinder() {
		return viewBinder;
	}

	public FieldBinder<Entity, Value, View> getBinder() {
		return binder;
	}

	public ObjectBind(IValueBind<View, Value> viewBinder, FieldBinder<Entity, Value, View> binder) {
		this.viewBinder = viewBinder;
		this.binder = binder;
		binder.attachView(viewBinder);
	}

	@Override
	public void accept(Entity entity) {
		binder.bind(entity);
	}
}
