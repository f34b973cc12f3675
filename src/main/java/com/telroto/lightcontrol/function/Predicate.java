/*
 * Boolean test over a value, with default combinators that build new predicates; and and or
 * short-circuit, so the second predicate runs only when the first leaves the result open.
 */
package com.telroto.lightcontrol.function;

import java.util.Objects;

@FunctionalInterface
public interface Predicate<T>
{
    boolean test( T v );

    default Predicate<T> and( Predicate<? super T> other )
    {
        Objects.requireNonNull( other );
        return ( t ) -> test( t ) && other.test( t );
    }

    default Predicate<T> negate(  )
    {
        return ( t ) -> !test( t );
    }

    default Predicate<T> or( Predicate<? super T> compared )
    {
        Objects.requireNonNull( compared );
        return ( t ) -> test( t ) || compared.test( t );
    }

    static <T> Predicate<T> isEqual( Object compared )
    {
        if( compared == null )
        {
            // A null compared value matches only null inputs; otherwise equals is called on
            // compared, so a null input gives false.
            return Objects::isNull;
        }
        return compared::equals;
    }
}
