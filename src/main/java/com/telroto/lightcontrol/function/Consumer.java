package com.telroto.lightcontrol.function;

import java.util.Objects;

/**
 * Consumer of items that can also be notified about errors
 * @param <T>
 */
@FunctionalInterface
public interface Consumer<T>
{
    abstract void accept( T v );

    /**
     * The combined consumer runs this consumer, then after, on the same item. Its otherwise is the
     * default no-op, so errors are dropped.
     */
    default Consumer<T> andThen( Consumer<? super T> after )
    {
        Objects.requireNonNull( after );
        return ( T t ) -> { accept( t ); after.accept( t ); };
    }

    /**
     * Creates a consumer forwarding items to this consumer and errors to errorConsumer.
     * @param errorConsumer receives the error
     * @return combined consumer
     */
    default Consumer<T> otherwise( Consumer<Throwable> errorConsumer )
    {
        Objects.requireNonNull( errorConsumer );
        final Consumer<T> that = this;
        // An anonymous class, not a lambda, because it must override otherwise as well as accept.
        return new Consumer<T>(){
            @Override
            public void accept( T t )
            {
                that.accept( t );
            }
            @Override
            public void otherwise( Throwable throwable )
            {
                errorConsumer.accept( throwable );
            }
        };
    }

    /**
     * Receives an error; does nothing by default
     * @param throwable inspect or log error
     */
    default void otherwise( Throwable throwable )
    {
    }
}
