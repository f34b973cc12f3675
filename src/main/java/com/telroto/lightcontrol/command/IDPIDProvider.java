/*
 * Supplies the default dpid, which DPIDCommand reads during field initialisation.
 */
package com.telroto.lightcontrol.command;

public interface IDPIDProvider {
    int provideDpid();
}
