/*
 * Links one named field of an object to a view binder in both directions. The view reports edits
 * through valueChanged, which writes via the ValueSetter into the bound object. bind and
 * attachView push the field's value to the view as a MEMORY change. The Field is looked up once
 * from the class and handed to the setter. With no object bound, reads return null and writes are
 * dropped.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;

import java.lang.reflect.Field;

public abstract class FieldBinder<T, V, O> implements IBinder<T, V>, IValueBind.IValueChangeListener<O, V> {
    protected T object;
    protected String fieldName;
    protected ValueSetter<V> valueSetter;
    protected IValueBind<O, V> viewBind;
    protected Field field;

    public FieldBinder(Class<? extends T> entityClass,  String fieldName, ValueSetter<V> valueSetter) {
        this.field = LampManager.getClassField(entityClass, fieldName);
        this.fieldName = fieldName;
        this.valueSetter = valueSetter;
        valueSetter.attachField(field);
    }

    public FieldBinder(Class<? extends T> entityClass,  String fieldName) {
        this(entityClass, fieldName, new ValueSetter<V>(){});
    }

    public FieldBinder(T object, String fieldName, ValueSetter<V> valueSetter) {
        // Uses the object's runtime class, so the field is looked up on that class.
        this((Class<? extends T>) object.getClass(), fieldName, valueSetter);
        bind(object);
    }

    public FieldBinder(T object, String fieldName) {
        this(object, fieldName, new ValueSetter<V>(){});
        // The delegated constructor has already bound the object, so this second bind sees the
        // same object and does nothing.
        bind(object);
    }

    @Override
    public void bind(T object) {
        // Binding the same object again does not refresh the view, and binding null leaves the
        // view showing the old value.
        if (this.object != object) {
            this.object = object;
            if (viewBind != null && object != null)
                viewBind.updateValue(getValue(), LampManager.ILampFieldChangedListener.From.MEMORY);
        }
    }

    @Override
    public void setValue(V value) {
        // Without a bound object the write is dropped.
        if (object != null)
            valueSetter.setValue(object, fieldName, value);
    }

    @Override
    public V getValue() {
        if (object != null)
            return valueSetter.getValue(object, fieldName);
        return null;
    }

    @Override
    public void valueChanged(O v, V value) {
        setValue(value);
    }

    public IValueBind<O, V> attachView(IValueBind<O, V> view) {
        // Unhooks the previous view before hooking the new one, then pushes the current value; the
        // previous view is returned to the caller.
        IValueBind<O, V> old = viewBind;
        if (viewBind != null)
            viewBind.setValueChangeListener(null);
        viewBind = view;
        if (viewBind != null) {
            viewBind.setValueChangeListener(this);
            if (object != null)
                viewBind.updateValue(getValue(), LampManager.ILampFieldChangedListener.From.MEMORY);
        }
        return old;
    }

    public IValueBind<O, V> detachView() {
        return attachView(null);
    }
}
