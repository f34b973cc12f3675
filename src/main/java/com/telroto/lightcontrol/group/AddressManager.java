/*
 * Keeps an observable, sorted set of integer lamp addresses and converts between addresses, lamp
 * names and ILamp objects. Names are resolved to addresses through the shared NameManager. Every
 * address passes through fixAddress, which subclasses override to normalize it, before it is
 * stored or looked up, and subclasses supply create to build the ILamp for an address. Each change
 * to the set calls setChanged and notifyObservers, and AddressAdapter listens for that to rebuild
 * its list. The adapter's item views come from an IGetView; the default one shows the full name
 * and an optional delete button.
 */
package com.telroto.lightcontrol.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.function.Predicate;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.utils.CRC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

public abstract class AddressManager extends NameSet
{
    protected final NameManager nameManager = LampManager.getNameManager( );
    /**
     * Holds only normalized addresses (after fixAddress); the TreeSet keeps them sorted and
     * unique.
     */
    final Set<Integer> addressSet = new TreeSet<>( );

    /**
     * Subclass overrides of create and fixAddress run here, before any subclass field is
     * initialized, so they must not rely on subclass state.
     */
    protected final ILamp defaultAddress = create( fixAddress( 0 ) );

    /**
     * Returns a new TreeSet of lamps, each built by get so it carries a known name; changing the
     * returned set leaves addressSet untouched.
     */
    public Set<ILamp> getAddresses(  )
    {
        Set<ILamp> set = new TreeSet<>(  );
        for( Integer address : addressSet )
        {
            set.add( get(address) );
        }
        return set;
    }
    /**
     * Stores the normalized address and notifies only if it was new; returns the normalized
     * address in both cases, so adding a duplicate is silent.
     */
    public int add( int nodeAddress )
    {
        int address = fixAddress( nodeAddress );
        if( !addressSet.contains( address ) )
        {
            addressSet.add( address );
            setChanged( );
            notifyObservers( );
        }
        return address;
    }
    @Override
    public int add( String lampName )
    {
        // The default lamp's prefix is stripped first, then the name manager resolves the
        // remaining name to an address.
        lampName = defaultAddress.getStringWithoutPrefix( lampName );
        return add( nameManager.checkGetNameAddress( lampName ) );
    }
    /**
     * Builds a lamp for a name without adding it to the set. The non-peeking getNameAddress is
     * called only when the name is not an address string and its address is already stored. The
     * returned lamp carries the given name.
     */
    public ILamp peek( String lampName )
    {
        int address = fixAddress( nameManager.checkPeekNameAddress( lampName ) );
        ILamp ret = create( address );
        if( !CRC.isAddress( lampName ) )
        {
            if( addressSet.contains( address ) )
            {
                nameManager.getNameAddress( lampName );
            }
        }
        if( ret instanceof AbstractLamp)
        {
            ((AbstractLamp)ret).setName( lampName );
        }
        return ret;
    }
    /**
     * Notifies observers only when the normalized address was present.
     */
    public void remove( int nodeAddress )
    {
        int address = fixAddress( nodeAddress );
        if( addressSet.contains( address ) )
        {
            addressSet.remove( address );
            setChanged( );
            notifyObservers( );
        }
    }
    /**
     * Notifies even when the set was already empty.
     */
    @Override
    public void clear(  )
    {
        addressSet.clear( );
        setChanged( );
        notifyObservers( );
    }

    public ILamp getDefault( )
    {
        return defaultAddress;
    }
    public boolean isDefault( ILamp lampWithAddress )
    {
        return lampWithAddress.getAddress( ) == getDefault( ).getAddress( );
    }
    /**
     * 65535 is compared with the raw address, without fixAddress.
     */
    public boolean isBroadcast( ILamp lampWithAddress )
    {
        return lampWithAddress.getAddress( ) == 65535;
    }

    /**
     * Returns a new lamp from create on each call; only AbstractLamp instances get a name.
     */
    public ILamp get( int address )
    {
        address = fixAddress( address );
        ILamp lamp = create( address );
        if( lamp instanceof AbstractLamp )
        {
            // the first known name of the address is used
            Iterator<String> nameIterator = nameManager.getAddressNames( address ).iterator();
            if( nameIterator.hasNext() )
            {
                ( (AbstractLamp)lamp ).setName( nameIterator.next() );
            }
        }
        return lamp;
    }

    @Override
    public boolean contains( String lampName )
    {
        // The prefix is stripped and the name resolved by the name manager, as in add, then
        // normalized like the stored addresses.
        lampName = defaultAddress.getStringWithoutPrefix( lampName );
        int address = nameManager.checkPeekNameAddress( lampName );
        address = fixAddress( address );
        return addressSet.contains( address );
    }

    public boolean contains( int address )
    {
        address = fixAddress( address );
        return addressSet.contains( address );
    }

    /**
     * Collects the simple names of stored addresses into a new sorted set, skipping the default
     * address and any lamp whose name isValidName rejects.
     */
    @Override
    public Set<String> getNames()
    {
        Set<String> set = new TreeSet<>(  );
        for( ILamp addr : getAddresses(  ) )
        {
            if( addr.getAddress() == getDefault().getAddress() )
            {
                continue;
            }
            if( !addr.isValidName() )
            {
                continue;
            }
            set.add( addr.getSimpleString() );
        }
        return set;
    }

    /**
     * Adds each name without clearing first, so stored addresses remain; each new address sends
     * its own notification.
     */
    @Override
    public void setNames( Set<String> set )
    {
        for( String name : set )
        {
            add( name );
        }
    }

    /**
     * Resolves the name with checkGetNameAddress, as add does, while contains uses the peeking
     * lookup.
     */
    @Override
    public void remove( String lampName )
    {
        lampName = defaultAddress.getStringWithoutPrefix( lampName );
        int address = nameManager.checkGetNameAddress( lampName );
        remove( address );
    }

    /**
     * An editable adapter shows a delete button on every item, and the button removes that item's
     * address; the read-only variant passes a null predicate and consumer, so no button appears.
     */
    public AddressAdapter createAdapter( Context context, boolean editable )
    {
        return editable ? createAdapter( context, ( v ) -> true, (v)-> remove(v.getAddress()) ) : createAdapter( context, null, null );
    }
    public AddressAdapter createAdapter( Context context, Predicate<ILamp> predicate, Consumer<ILamp> consumer )
    {


        return new AddressAdapter( this, new IGetView<ILamp>( )
        {
            @Override
            public View getView( ILamp lamp, View convertView, ViewGroup parent )
            {
                if( convertView == null )
                {
                    LayoutInflater inflater = LayoutInflater.from( context );
                    convertView = inflater.inflate( R.layout.network_item, parent, false );
                }
                String name = lamp.getFullName();
                TextView textView = convertView.findViewById( R.id.network );
                textView.setText( name );
                ImageButton deleteButton = convertView.findViewById( R.id.btn_delete_item );
                // A null predicate hides the button, so consumer is used only when a predicate is
                // given; visibility is set on every call because convertView may be a recycled
                // view.
                if( predicate != null && predicate.test( lamp ) )
                {
                    deleteButton.setVisibility( View.VISIBLE );
                    deleteButton.setOnClickListener( ( v ) -> consumer.accept( lamp ) );
                }
                else
                {
                    deleteButton.setVisibility( View.GONE );
                }
                return convertView;
            }
        } );
    }
    public AddressAdapter createAdapter( IGetView<ILamp> gv )
    {
        return new AddressAdapter( this, gv );
    }

    /**
     * Identity by default; every add, remove, contains and get goes through it, so an override
     * normalizes all of them alike.
     */
    protected int fixAddress( int address )
    {
        return address;
    }
    /**
     * Builds the lamp type for an address; it is called for the default lamp and on each get and
     * peek.
     */
    protected abstract ILamp create( int address );

    /**
     * Transform Collection of Lamp in List of Lamp
     */
    public interface IGetAddressList
    {
        /**
         * Copies the collection into a new list, keeping its iteration order.
         */
        default List<ILamp> getListFromCollection( Collection<ILamp> lamps )
        {
            return new ArrayList<>( lamps );
        }
    }
    /**
     * Creates the list item view for a data element
     * @param <T> type of data elements
     */
    public interface IGetView<T>
    {
        View getView( T v, View convertView, ViewGroup parent );
    }
    /**
     * List adapter over the manager's addresses, with an optional pinned first item. The
     * constructor registers the observer on the manager, and the list is rebuilt on each change.
     * The manager keeps a reference to the observer, and through it to this adapter, until detach
     * is called.
     */
    public static class AddressAdapter extends NameManager.NameAdapter
    {
        final AddressManager addressManager;
        private final IGetView<ILamp> getAddressView;
        final IGetAddressList getAddressList;

        final Observer observer = new Observer(  )
        {
            @Override
            public void update( Observable o, Object arg )
            {
                fillAddresses();
                notifyDataSetChanged();
            }
        };
        List<ILamp> addresses;

        ILamp firstAddress;
        /**
         * Takes the lamp that get builds for the same address out of the current list, using
         * equals, and puts the given lamp at index 0; the field is kept so that later rebuilds
         * also put it first.
         */
        public void setFirstAddress( ILamp firstAddress )
        {
            this.firstAddress = firstAddress;
            addresses.remove( addressManager.get( firstAddress.getAddress() ) );
            addresses.add( 0, firstAddress );
        }

        public AddressAdapter( AddressManager addressManager, final IGetView<ILamp> getView, IGetAddressList getAddressList )
        {
            this.getAddressView = getView;
            this.addressManager = addressManager;
            this.getAddressList = getAddressList;
            // The list is filled before observing, so it exists before any change notice arrives.
            fillAddresses();
            addressManager.addObserver( observer );
        }
        public AddressAdapter( AddressManager addressManager, final IGetView<ILamp> getView )
        {
            this( addressManager, getView, new IGetAddressList() {} );
        }

        /**
         * Reuses the same list object. The pinned address goes first and its entry is removed from
         * the manager's set so it appears once; for example, with addresses {1,2,3} and first 2,
         * the list becomes 2, 1, 3.
         */
        void fillAddresses()
        {
            if( addresses == null )
            {
                addresses = new ArrayList<>(  );
            }
            else
            {
                addresses.clear( );
            }
            Set<ILamp> addrSet = addressManager.getAddresses(  );
            if( firstAddress != null )
            {
                addrSet.remove( addressManager.get( firstAddress.getAddress() ) );
                addresses.add( firstAddress );
            }
            addresses.addAll( addrSet );
        }

        @Override
        public int getCount()
        {
            return addresses.size();
        }

        @Override
        public ILamp getItem( int position )
        {
            return addresses.get(position);
        }

        @Override
        public long getItemId( int position )
        {
            // The address serves as the stable item id.
            return getItem( position ).getAddress(  );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            return getAddressView.getView( getItem( position ), convertView, parent  );
        }

        public void detach(  )
        {
            addressManager.deleteObserver( observer );
        }

        @Override
        public String getItemName( int position )
        {
            return getItem( position ).getName(  );
        }

        @Override
        public int getItemAddress( int position )
        {
            return getItem( position ).getAddress(  );
        }
    }

}
