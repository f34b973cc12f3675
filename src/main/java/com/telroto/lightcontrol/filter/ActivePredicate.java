/*
 * Predicate that is also Observable; setChangedAndNotify sets the changed flag first, because
 * notifyObservers does nothing without it.
 */
package com.telroto.lightcontrol.filter;

import com.telroto.lightcontrol.function.Predicate;

import java.util.Observable;

public abstract class ActivePredicate<T> extends Observable implements Predicate<T>
{

    public void setChangedAndNotify( )
    {
        setChanged(  );
        notifyObservers(  );
    }

}
