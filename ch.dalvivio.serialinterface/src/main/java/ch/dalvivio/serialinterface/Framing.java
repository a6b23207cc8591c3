package ch.dalvivio.serialinterface;

/************** 

	Framing
	
	A class to create and decipher framing wrappers around data.
	 
Usage:

1. Transmitting: the payload is handed over with InitTransmit, then ToTransmit
is called repeatedly to fill an output buffer with the framed data. Each call
returns the number of bytes written; 0 means the frame is complete.

2. Receiving: a payload buffer is handed over with InitReceive, then the
incoming bytes are passed to FromReceive. It returns 0 while the frame is not
complete, the payload length when a frame was received, -1 when a start
character restarted the frame and -2 when the checksum did not match or the
frame did not fit the payload buffer. FromReceive returns at the end of a
frame and leaves the bytes after it in the same call unprocessed, so the
receivers pass one byte per call.

Configuration: characters that are not used stay at -1.
- Start/stop framing: optional start character, stop character, and a
  checksum written as decimal digits (least significant first) before the stop.
- Flag framing: a flag character opens and closes the frame; flag and escape
  characters inside the data are preceded by the escape character. The
  checksum is written as binary bytes (least significant first) before the
  closing flag.
- Without stop or flag characters the data is passed through unchanged.

The checksum is the sum of the unsigned payload bytes, reduced to the
configured number of digits.
 */

public class Framing
{
    /**
     * States shared by both directions. FLAG_CLOSE, FLAG_CLOSE_ESC and STOP are used only when
     * transmitting. FRAMING_END stops the transmit loop until the next InitTransmit.
     */
    enum FramingStateType
    {
        FRAMING_NONE,
        FRAMING_START,
        FRAMING_DATA,
        FRAMING_FLAG_OPEN,
        FRAMING_FLAG_ESC,
        FRAMING_FLAG_DATA,
        FRAMING_FLAG_CLOSE,
        FRAMING_FLAG_CLOSE_ESC,
        FRAMING_STOP,
        FRAMING_END
    }

    // *************
    // Framing configuration - character values of -1 mean off
    // *************
    
    int                 mStartChar;
    int                 mStopChar;
    int                 mFlagChar;
    int                 mEscChar;
    int                 mChecksumDigits;     

    // *******************
    // Private framing fields
    // *******************

    // Transmit Side
    byte[]              mpTransmitBuffer;
    int                 mTransmitLength;
    int                 mTransmitCount;
    int                 mTransmitChecksum;
    int                 mTransmitChecksumDigits;
    FramingStateType    mTransmitState;
    
    // Receive Side
    byte[]              mpReceiveBuffer;
    int                 mReceiveLength;
    int                 mReceiveCount;
    int                 mReceiveChecksum;
    FramingStateType    mReceiveState;


    /**
     * Everything is off and there is no checksum, so until it is configured the data passes
     * through unchanged in both directions.
     */
    public Framing()
    {
        mStartChar         = -1;
        mStopChar         = -1;
        mFlagChar          = -1;
        mEscChar           = -1;
        mChecksumDigits    = 0;

        mpTransmitBuffer    = null;
        mTransmitLength     = 0;
        mTransmitCount      = 0;
        mTransmitChecksum   = 0;
        mTransmitChecksumDigits = 0;
        mTransmitState      = FramingStateType.FRAMING_NONE;

        mpReceiveBuffer     = null;
        mReceiveLength      = 0;
        mReceiveCount       = 0;
        mReceiveChecksum    = 0;
        mReceiveState       = FramingStateType.FRAMING_NONE;
    }
    
    
    // Public Configuration Methods
    public void SetStartChar(byte Start)
    {
        // Masking keeps bytes 0x80-0xFF as 128-255. A configured character can then never equal
        // the -1 off marker, and it compares directly with received bytes masked the same way.
        mStartChar = Start&0xFF;
    }
    public void ClearStartChar()
    {
        mStartChar = -1;
    }
    
    
    public void SetStopChar(byte Stop)
    {
        mStopChar = Stop&0xFF;
    }
    public void ClearStopChar()
    {
        mStopChar = -1;
    }
    
    /**
     * A flag takes precedence: once it is set, both Init methods ignore the start and stop
     * characters.
     */
    public void SetCharStuf(byte Flag, byte Esc)
    {
        mFlagChar = Flag&0xFF;
        mEscChar = Esc&0xFF;
    }
    public void ClearCharStuf()
    {
        mFlagChar = -1;
        mEscChar = -1;
    }
    /**
     * In start/stop framing this counts decimal digits; in flag framing it counts checksum bytes.
     * 0 turns the checksum off.
     */
    public void SetChecksum(int Digits)
    {
        mChecksumDigits = Digits;
    }


    // Validate the checksum at the end of the received frame
    boolean ChecksumTest(boolean Binary)
    {
        int     i;
        int     Checksum;
        long    Max;
        
        // mReceiveCount keeps counting past the buffer end without storing bytes, so an overlong
        // frame is caught here rather than overrunning the array.
        if(mReceiveCount>mReceiveLength)
        {
            return false;               // frame longer than the payload buffer
        }
        if(mChecksumDigits>0)
        {
            // At least one payload byte must come before the checksum; a frame holding only
            // checksum characters fails.
            if(mChecksumDigits<mReceiveCount)
            {
                Checksum = 0;
                Max = 1;
                // Walks backwards from the last byte because the sender writes the least
                // significant digit first. Example with 2 digits and sum 123: '3','2' are sent,
                // reading '2' then '3' gives 23, and 123 % 100 = 23 matches.
                for(i=mReceiveCount-1;i>=(mReceiveCount-mChecksumDigits);i--)
                {
                    // Takes the checksum characters back out of the running sum, since they were
                    // added as ordinary data on arrival.
                    mReceiveChecksum -= mpReceiveBuffer[i]&0xFF;
                    if(Binary)
                    {
                        Max = Max*256;
                        Checksum *= 256;
                        Checksum += mpReceiveBuffer[i]&0xFF;
                    }
                    else
                    {   
                        Max *= 10;
                        Checksum *= 10;
                        Checksum += mpReceiveBuffer[i]-'0';
                    }
                }

                // Reduces the payload sum to the transmitted width, modulo 10^digits or
                // 256^digits.
                mReceiveChecksum = (int)(mReceiveChecksum%Max);

                if(Checksum == mReceiveChecksum)
                {
                    return true;        // allow the processing to take place
                }
                else
                {
                    return false;       // failed checksum
                }
        
            }
            else
            {
                return false;           // too few characters for checksum
            }
        }
        else
        {
            return true;                // no checksum set up
        }
    } 

    
    // Prepare framing context to transmit this buffer
    public void InitTransmit(byte[] Frame, int Length) 
    {
        // Init transmit values for this frame
        mpTransmitBuffer = Frame;
        // The array is held by reference and read while ToTransmit runs, so it must stay unchanged
        // until ToTransmit returns 0.
        mTransmitLength  = Length;
        mTransmitCount   = 0;
        mTransmitChecksum   = 0;
        mTransmitChecksumDigits = 0;
        
        // select the initial state from the configured framing
        if(mFlagChar>=0)
        {
            mTransmitState = FramingStateType.FRAMING_FLAG_OPEN;
        }
        else
        {   
            // A start character without a stop character is ignored; such a frame would have no
            // end, so the data goes out unframed.
            if(mStartChar>=0 && mStopChar>=0)
            {
                // Enqueue the start character
                mTransmitState = FramingStateType.FRAMING_START;
            }
            else
            {
                if(mStopChar>=0)
                {
                    // queue the data packet
                    mTransmitState = FramingStateType.FRAMING_DATA;    
                }
                else
                {
                    // queue data packet without terminator
                    mTransmitState = FramingStateType.FRAMING_NONE;
                }
            }
        }
    }    
    	
    
    // Wrap the payload in a frame prior to transmission. Will be called multiple times to obtain more data
    public int ToTransmit(byte[] Buffer, int Length)
    {
        int l=0;    // length returned from this run
        
        // The state persists between calls, so a frame larger than Length continues on the next
        // call, even between an escape and the byte it escapes. After FRAMING_END every call
        // returns 0 until InitTransmit.
        while( l < Length && mTransmitState != FramingStateType.FRAMING_END)
        {
            switch(mTransmitState)
            {
                case FRAMING_NONE:
                    if(mTransmitCount < mTransmitLength)
                    { 
                        Buffer[l] = mpTransmitBuffer[mTransmitCount];
                        mTransmitCount++;
                        l++;
                    }
                    else
                    {
                        mTransmitState = FramingStateType.FRAMING_END;
                    }
                    break;
                    
                case FRAMING_START:
                    Buffer[l++] = (byte)mStartChar;
                    
                    // start accumulating checksum
                    mTransmitChecksum   = 0;
                    mTransmitState      = FramingStateType.FRAMING_DATA;
                    break;
                    
                case FRAMING_DATA:
                    if(mTransmitCount < mTransmitLength)
                    {
                        // normal data
                        Buffer[l] = mpTransmitBuffer[mTransmitCount];
                        // The checksum covers the unescaped payload bytes only, never the start,
                        // stop, flag or escape characters.
                        mTransmitChecksum += Buffer[l]&0xFF;
                        mTransmitCount++;
                        l++;
                    }
                    else
                    {   
                        // close out the checksum
                        mTransmitChecksumDigits = 0;
                        
                        // emit the checksum digits and the stop char
                        mTransmitState = FramingStateType.FRAMING_STOP;
                    }
                    break;
                
                case FRAMING_FLAG_OPEN:
                    Buffer[l++] = (byte)mFlagChar;
                    // start the checksum accumulation
                    mTransmitChecksum   = 0;
                    mTransmitState      = FramingStateType.FRAMING_FLAG_DATA;
                    break;    
                    
                case FRAMING_FLAG_ESC:
                    Buffer[l] = mpTransmitBuffer[mTransmitCount];
                    mTransmitChecksum += Buffer[l]&0xFF;
                    mTransmitCount++;
                    l++;
                    mTransmitState = FramingStateType.FRAMING_FLAG_DATA;
                    break;
                
                case FRAMING_FLAG_DATA:
                    if(mTransmitCount < mTransmitLength)
                    {
                        // Both flag and escape values get an escape prefix. The byte itself is
                        // sent and counted in the checksum by FRAMING_FLAG_ESC.
                        if((mpTransmitBuffer[mTransmitCount]&0xFF)==mFlagChar || (mpTransmitBuffer[mTransmitCount]&0xFF)==mEscChar)
                        {
                            Buffer[l] = (byte)mEscChar;
                            l++;
                            mTransmitState = FramingStateType.FRAMING_FLAG_ESC;
                        }
                        else
                        {
                            // normal data
                            Buffer[l] = mpTransmitBuffer[mTransmitCount];
                            mTransmitChecksum += Buffer[l]&0xFF;
                            mTransmitCount++;
                            l++;
                        }
                    }
                    else
                    {   
                        // close out the checksum
                        mTransmitChecksumDigits = 0;
                        
                        // emit the checksum bytes and the closing flag
                        mTransmitState = FramingStateType.FRAMING_FLAG_CLOSE;
                    }
                    break;
              
                case FRAMING_FLAG_CLOSE:
                    if(mTransmitChecksumDigits<mChecksumDigits)
                    {
                        // The checksum byte is stuffed like payload, so a sum whose low byte
                        // equals the flag cannot end the frame early.
                        if(mTransmitChecksum%256==mEscChar || mTransmitChecksum%256==mFlagChar)
                        {
                            Buffer[l] = (byte)mEscChar;
                            l++;
                            mTransmitState = FramingStateType.FRAMING_FLAG_CLOSE_ESC;
                        }
                        else
                        {
                            Buffer[l] = (byte)(mTransmitChecksum%256);
                            l++;
                            // Dividing by 256 moves on to the next more significant byte, so bytes
                            // go out least significant first.
                            mTransmitChecksum /= 256;
                            mTransmitChecksumDigits++;
                        }
                    }
                    else
                    {
                        Buffer[l] = (byte)mFlagChar;
                        l++;
                        
                        // close out state
                        mTransmitState = FramingStateType.FRAMING_END;
                    }
                    break;
                    
                case FRAMING_FLAG_CLOSE_ESC:
                    Buffer[l] = (byte)(mTransmitChecksum%256);
                    l++;
                    mTransmitChecksum /= 256;
                    mTransmitChecksumDigits++;
                    mTransmitState = FramingStateType.FRAMING_FLAG_CLOSE;
                    break;
                    
                case FRAMING_STOP:
                    if(mTransmitChecksumDigits<mChecksumDigits)
                    {
                        // Example: sum 123 with 2 digits sends '3','2'. Higher digits are dropped.
                        Buffer[l] = (byte)('0'+mTransmitChecksum%10);
                        l++;
                        mTransmitChecksum /= 10;
                        mTransmitChecksumDigits++;
                    }
                    else
                    {
                        
                        if(mStopChar>=0)
                        {
                            Buffer[l] = (byte)mStopChar;
                            l++;
                        }
                        mTransmitState = FramingStateType.FRAMING_END;
                    }
                    break;
                    
                    
                default:
                    break;
            }
        }
        // end of loop
        return l;
    }



    
    
    /* Initialise receiver.  This initialises the buffer for receiving packets */
    public void InitReceive(byte[] Buffer, int Length)
    {
        // Decoded payload is written here, followed by the checksum characters.
        mpReceiveBuffer = Buffer;
        mReceiveLength  = Length;
        mReceiveCount   = 0;
        mReceiveChecksum   = 0;
        
        // consume a start if needed - flag type framing needs a start char directly
        if(mFlagChar >= 0)
        {
            mReceiveState = FramingStateType.FRAMING_FLAG_OPEN;
        }
        else
        {    
            if(mStartChar >= 0 && mStopChar >= 0)
            {
                mReceiveState = FramingStateType.FRAMING_START;
            }
            else
            {
                if(mStopChar >= 0)
                {
                    mReceiveState = FramingStateType.FRAMING_DATA;
                }
                else
                {
                    mReceiveState = FramingStateType.FRAMING_NONE;
                }                        
            }
        }
    }

    
    // Unwrap a received frame. Returns the payload length of a complete frame, 0 if more data is needed,
    // -1 if the frame was restarted and -2 on a checksum error
    public int FromReceive(byte[] Buffer, int Length)
    {
        int l=0;    // number of characters processed into the buffer
        
        while(l < Length && mReceiveState != FramingStateType.FRAMING_END)
        {
            switch(mReceiveState)
            {
                case FRAMING_NONE:
                    if(mReceiveCount < mReceiveLength)
                        mpReceiveBuffer[mReceiveCount] = Buffer[l];
                    // Pass-through mode has no frame boundary. Each call returns the bytes taken,
                    // and storage restarts at index 0 every call because of the reset at the end.
                    mReceiveChecksum += Buffer[l]&0xFF;
                    mReceiveCount++;
                    l++;
                    break;
                
                case FRAMING_START:
                    // Bytes before the start character are dropped, and the checksum is cleared
                    // with each one.
                    if(mStartChar == (Buffer[l++]&0xFF))
                    {
                        mReceiveState = FramingStateType.FRAMING_DATA;
                    }
                    
                    // reset the checksum
                    mReceiveChecksum = 0;
                    break;
                    
                case FRAMING_DATA:
                    // Stop is tested before start, so if both have the same value that byte always
                    // ends the frame.
                    if(mStopChar == (Buffer[l]&0xFF))
                    {
                        // now is the time to test the checksum
                        l++;
                        // On success the result is the payload length, and the checksum characters
                        // stay in the buffer right after it. Example: 5 bytes received with 2
                        // digits gives 3.
                        if(ChecksumTest(false))
                        {
                            // payload length without the checksum digits
                            l = mReceiveCount-mChecksumDigits;
                        }
                        else
                        {
                            // checksum failed
                            l = -2;
                        }
                        
                        // Prepares the next frame without InitReceive; the buffer is overwritten
                        // from index 0.
                        mReceiveCount = 0;
                        mReceiveChecksum = 0;
                        
                        // reenter receive state
                        if(mStartChar>=0)
                        {
                            mReceiveState = FramingStateType.FRAMING_START;
                        }
                        else
                        {
                            mReceiveState = FramingStateType.FRAMING_DATA;
                        }
                        
                        // Returns right after the stop, so any bytes after it in this call are
                        // never read; callers feed one byte per call.
                        return l;
                    }
                    
                    // A start inside a frame discards the partial frame. The start is already
                    // consumed, so the state stays in DATA instead of returning to START.
                    if(mStartChar == (Buffer[l]&0xFF))
                    {
                        mReceiveCount = 0;
                        mReceiveChecksum = 0;
                        l++;
                        mReceiveState = FramingStateType.FRAMING_DATA;
                        return -1;
                    }
                    
                    // Bytes beyond the buffer are counted but not stored; ChecksumTest turns the
                    // oversized count into -2.
                    if(mReceiveCount < mReceiveLength)
                        mpReceiveBuffer[mReceiveCount] = Buffer[l];
                    mReceiveChecksum += Buffer[l]&0xFF;
                    mReceiveCount++;
                    l++;
                    break;
                
                case FRAMING_FLAG_OPEN:
                    // Bytes before the opening flag are dropped, escapes included.
                    if(mFlagChar == (Buffer[l++]&0xFF))
                    {
                        mReceiveState = FramingStateType.FRAMING_FLAG_DATA;
                    }
                    // reset the checksum
                    mReceiveChecksum = 0;
                    break;
                    
                case FRAMING_FLAG_ESC:
                    // The escaped byte is stored as it is, whatever its value, and counted in the
                    // checksum.
                    if(mReceiveCount < mReceiveLength)
                        mpReceiveBuffer[mReceiveCount] = Buffer[l];
                    mReceiveChecksum += Buffer[l]&0xFF;
                    mReceiveCount++;
                    l++;
                    mReceiveState = FramingStateType.FRAMING_FLAG_DATA;
                    break;
                
                case FRAMING_FLAG_DATA:
                    // Escape is tested before flag, so an escaped flag is taken as data.
                    if(mEscChar == (Buffer[l]&0xFF))
                    {
                        l++;
                        mReceiveState = FramingStateType.FRAMING_FLAG_ESC;
                    }
                    else
                    {
                        if(mFlagChar == (Buffer[l]&0xFF))
                        {
                            // now is the time to test the checksum
                            l++;
                            if(ChecksumTest(true))
                            {
                                l = mReceiveCount-mChecksumDigits;
                            }
                            else
                            {
                                // checksum failed
                                l = -2;
                            }
                            // The closing flag does not count as the next opening flag, so a fresh
                            // opening flag is needed. FLAG_OPEN clears mReceiveChecksum.
                            mReceiveCount = 0;
                            mReceiveState = FramingStateType.FRAMING_FLAG_OPEN;
                            
                            return l;
                        }
   
                        if(mReceiveCount < mReceiveLength)
                            mpReceiveBuffer[mReceiveCount] = Buffer[l];
                        mReceiveChecksum += Buffer[l]&0xFF;
                        mReceiveCount++;                                
                        l++;
                    }
                    break;
                default:
                    break;
            }
        }
        
        // Only pass-through mode returns the consumed count here; framed modes report 0 until a
        // frame ends.
        if(mReceiveState == FramingStateType.FRAMING_NONE)
        {
            mReceiveCount = 0;
            return l;
        }
        else
        {    
            // frame not complete yet, more data is needed
            l = 0;
            return l;
        }
    }

}
