package ch.dalvivio.serialinterface;

import java.util.Calendar;

public class SerialDebugBuffer 
{
	
	// Contains the message bytes as chars
	char buffer[];
	
	// Contains encoded Time
	Calendar calendar;
	
	// Is the buffer a incoming or outgoing buffer
	// true = in  false = out
	boolean isInMsg;
	
	// Size of one buffer
	int bufsize;
	
		
	/**
	 * Constructor with all arguments
	 * @param msgBuf
	 * @param msgSize
	 * @param inMsg
	 * @param date
	 */
	SerialDebugBuffer(char msgBuf[], int msgSize, boolean inMsg, Calendar date)
	{
		// The array is kept, not copied, so later changes by the caller show in GetHexString.
		this.buffer = msgBuf;
		this.calendar = date;
		this.isInMsg = inMsg;
		this.bufsize = msgSize;
		// The clamp keeps GetHexString inside the array. A negative size stays and gives an empty
		// string.
		if (this.bufsize > this.buffer.length)
		{
			this.bufsize = this.buffer.length;
		}
	}
	
	
	/**
	 * Create buffer with current date
	 * @param msgBuf
	 * @param msgSize
	 * @param inMsg
	 */
	SerialDebugBuffer(char msgBuf[], int msgSize, boolean inMsg)
	{
		this.buffer = msgBuf;
		// The time is taken when this object is built.
		this.calendar = Calendar.getInstance();
		this.isInMsg = inMsg;
		this.bufsize = msgSize;
		if (this.bufsize > this.buffer.length)
		{
			this.bufsize = this.buffer.length;
		}
	}

	/**
	 * Returns the hex digit of a half byte
	 * 
	 * @param bufferValue value from 0 to 15
	 * @return hexadecimal character (0 to 9, A to F), a space for other values
	 */
	private char GetHexValue(char bufferValue)
	{
		// GetHexString always masks to 0-15, so this space never appears there.
		char returnChar = ' ';
		// Converted byte is 0 - 9 (48-57)
		if (bufferValue >= 0 && bufferValue < 10)
		{
			// Calculate in ASCII 
			returnChar = (char)('0'+bufferValue);
		
		// Lets see if we can encode it to A,B,C,D,E,.. or F
		} else if (bufferValue > 9 && bufferValue < 16)
		{
			returnChar = (char)('A'+(bufferValue-10));
		}
		
		return returnChar;
	}
	
	/**
	 * Returns the buffer as a HEX string
	 * @return Hex String
	 */
	public String GetHexString()
	{
		String returnString = "";
		// Run through whole buffer
		for (int loop = 0; loop < this.bufsize;loop++)
		{
			// Convert upper half byte
			returnString += GetHexValue((char)((this.buffer[loop]>>4)&0x0F));
			
			// Convert lower half byte
			returnString += GetHexValue((char)(this.buffer[loop]&0x0F));
			
			// Add a space
			returnString += ' ';
		}
		return returnString;
	}
	
	
	public Calendar GetTime()
	{
		return this.calendar;
	}
	
	public String GetTimeStr()
	{
		// Fields are not zero padded, so 9:05:03.007 prints as "9:5:3.7".
		return this.calendar.get(Calendar.HOUR_OF_DAY)+":"+
		this.calendar.get(Calendar.MINUTE)+":"+
		this.calendar.get(Calendar.SECOND)+"."+
		this.calendar.get(Calendar.MILLISECOND);
	}
	
	public boolean isInMessage()
	{
		return this.isInMsg;
	}
}
