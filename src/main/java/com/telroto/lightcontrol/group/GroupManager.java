/*
 * Address manager for lamp groups: every address is normalized with LampAddress.makeGroupAddress
 * and turned into a LampGroup. The default is a group with address 65535, created on first use;
 * its display name is the all-groups label and its prefixed name is only the prefix. get returns
 * that one instance for this address instead of a new group.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.LampAddress;

public class GroupManager extends AddressManager
{
    ILamp defaultGroupAddress;
    @Override
    public ILamp getDefault( )
    {
        if( defaultGroupAddress == null )
        {
            defaultGroupAddress = new LampGroup( 65535 )
            {
                @Override
                public String getDisplayName()
                {
                    return LampManager.formatAllGroup();
                }
                @Override
                public String getPrefixedName()
                {
                    return getPrefix();
                }
            };
        }
        return defaultGroupAddress;
    }
    @Override
    public boolean isDefault( ILamp lampGroup )
    {
        return lampGroup.getAddress() == getDefault().getAddress();
    }

    @Override
    public ILamp get( int address )
    {
        // Compared with the raw address, before fixAddress.
        if( address == getDefault().getAddress() )
        {
            return getDefault();
        }
        return super.get( address );
    }

    @Override
    protected int fixAddress( int address )
    {
        return LampAddress.makeGroupAddress( address );
    }

    @Override
    protected ILamp create( int address )
    {
        return new LampGroup( address );
    }
}
