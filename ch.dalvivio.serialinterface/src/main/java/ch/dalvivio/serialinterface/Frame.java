/*
 * Pairs a byte array with a count of used bytes; an empty frame starts at count 0, and the count
 * is never checked against the array length.
 */
package ch.dalvivio.serialinterface;

public class Frame
{
    private byte    frameBuffer[];
    private int     frameSize;
    
    public Frame(int Size)
    {
        this.frameBuffer = new byte[Size];
        this.frameSize = 0;
    }
    
    public Frame(byte buffer[], int size) {
        // The array is cloned, so later writes to the caller's array don't reach the frame.
        this.frameBuffer = buffer.clone();
        this.frameSize = size;
    }
    
    public Frame(String Frame)
    {
        this.frameBuffer = Frame.getBytes();
        this.frameSize = frameBuffer.length;
    }
        
    public byte[] GetFrameBuffer()
    {
        return frameBuffer;
    }
    
    public int GetFrameSize()
    {
        return frameSize;
    }
    
    public void SetFrameSize(int Size)
    {
        frameSize = Size;
    }
}
