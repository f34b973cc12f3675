/*
 * Callback that receives an arrived message's topic and text contents.
 */
package com.telroto.lightcontrol.mqtt;

public interface IMessageListener {
    void messageArrived(String topic, String contents);
}
