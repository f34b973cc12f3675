/*
 * Combines named lamp predicates into one filter that is itself an observable predicate.
 * Predicates are registered by name in a map, and a sorted set of names marks which ones are
 * enabled. test passes a lamp only if every enabled, registered predicate accepts it. The set
 * observes only its enabled predicates, through one shared observer, and passes their change
 * notices on to its own observers. It also notifies whenever the enabled set changes, and a name
 * must be registered with addPredicate before it is enabled.
 */
package com.telroto.lightcontrol.filter;

import com.telroto.lightcontrol.entity.Lamp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

public class LampFilterSet extends ActivePredicate<Lamp>
{
    /**
     * One shared observer instance, so the same reference can be given to addObserver and
     * deleteObserver; a change in any enabled predicate is reported as a change of the whole set.
     */
    Observer observer = ( observable, arg ) -> setChangedAndNotify(  );

    Map<String, ActivePredicate<Lamp>> mapPredicate = new HashMap<>(  );
    /**
     * Names of enabled predicates; the TreeSet keeps them sorted, so test checks them in name
     * order and stops at the first rejection.
     */
    Set<String> availablePredicates = new TreeSet<>(  );

    @Override
    public boolean test( Lamp lamp )
    {
        for( String pname : availablePredicates )
        {
            // An enabled name with no map entry is skipped, so it rejects no lamp.
            if( mapPredicate.containsKey( pname ) && !mapPredicate.get( pname ).test( lamp ) )
            {
                return false;
            }
        }
        // With no enabled names, every lamp is accepted.
        return true;
    }

    /**
     * Only registers the predicate. It is neither tested nor observed, and nothing is notified,
     * until the name is enabled. A predicate that replaces an enabled one is observed at once.
     */
    public void addPredicate( String name, ActivePredicate<Lamp> predicate )
    {
        ActivePredicate<Lamp> old = mapPredicate.put( name, predicate );
        // The observer is moved from the old predicate to the new one only when the name is
        // enabled, so a replaced predicate is no longer listened to.
        if( availablePredicates.contains( name ) )
        {
            if( old != null )
            {
                old.deleteObserver( observer );
            }
            predicate.addObserver( observer );
            setChangedAndNotify(  );
        }
    }

    public void addPredicateAndEnable( String name, ActivePredicate<Lamp> predicate )
    {
        addPredicate( name, predicate );
        enablePredicate( name );
    }

    /**
     * Returns true only when the name was not yet enabled; the predicate is fetched from the map
     * to be observed, so the name must already be registered.
     */
    public boolean enablePredicate( String name )
    {
        if( !availablePredicates.contains( name ) )
        {
            availablePredicates.add( name );
            mapPredicate.get( name ).addObserver( observer );
            setChangedAndNotify(  );
            return true;
        }
        return false;
    }

    /**
     * Returns true only if the name was enabled; the predicate stays in the map and can be enabled
     * again later.
     */
    public boolean disablePredicate( String name )
    {
        if( availablePredicates.contains( name ) )
        {
            availablePredicates.remove( name );
            mapPredicate.get( name ).deleteObserver( observer );
            setChangedAndNotify(  );
            return true;
        }
        return false;
    }

    /**
     * Makes the enabled set equal to names in two passes: first it drops and stops observing
     * enabled names missing from names, then it enables and observes new ones. Observers are
     * notified once, at the end, and only if something changed; for example, enabled {a,b} with
     * names {b,c} drops a, adds c and returns true.
     */
    public boolean resetEnabledPredicates( Collection<String> names )
    {
        boolean changed = false;
        // Removal goes through the iterator so the TreeSet can change while it is walked.
        for( Iterator<String> i = availablePredicates.iterator(  ); i.hasNext(  );  )
        {
            String name = i.next();
            if( !names.contains( name ) )
            {
                i.remove();
                mapPredicate.get( name ).deleteObserver( observer );
                changed = true;
            }
        }
        for( String name : names )
        {
            if( !availablePredicates.contains( name ) )
            {
                availablePredicates.add( name );
                mapPredicate.get( name ).addObserver( observer );
                changed = true;
            }
        }
        if( changed )
        {
            setChangedAndNotify(  );
        }
        return changed;
    }


}
