/*
 * Callback interface that receives one Frame per call.
 */
package ch.dalvivio.serialinterface;

public interface ISerialListener
{
    void receive(Frame frame);
}
