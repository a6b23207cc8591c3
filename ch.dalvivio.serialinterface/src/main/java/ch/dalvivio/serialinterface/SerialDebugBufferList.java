package ch.dalvivio.serialinterface;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Records serial traffic as chunks of up to 16 characters per direction and keeps the newest 25
 * chunks.
 */
public class SerialDebugBufferList 
{

	/**
	 * Maximum number of buffers to display
	 */
	private final int MAX_BUFFER_SIZE = 25;
	
	/**
	 * Buffers
	 */
	private Vector<SerialDebugBuffer> buffers = new Vector<SerialDebugBuffer>(MAX_BUFFER_SIZE);
	
	/**
	 * Contains the hash of all buffer change viewers
	 */
	private Set<IDebugBufferChange> changeListeners = new CopyOnWriteArraySet<IDebugBufferChange>();
	
	
	/**
	 * true = sending 
	 * false = receiving
	 */
	private boolean sending = false;

	/**
	 * Holds the partial chunk for the current direction. It is flushed when full or when the
	 * direction changes.
	 */
	private char buffer[] = new char[16];
	private int bufferindex = 0;
	
	Calendar calendar;
	/**
	 * Constructor
	 */
	public SerialDebugBufferList()
	{
	}
	
	/**
	 * The oldest chunk is dropped first, so the list keeps only the last MAX_BUFFER_SIZE entries.
	 */
	private void addDebugBuffer(SerialDebugBuffer debug)
	{
		// Keep at most MAX_BUFFER_SIZE buffers
		if (this.buffers.size() >= MAX_BUFFER_SIZE )
		{
			// Remove first element
			this.buffers.remove(0);
		}
		
		// Append the new buffer
		this.buffers.add(this.buffers.size(),debug);
	}
	
	public synchronized void DataIn(byte buf[], int size)
	{
		boolean changed = false;
		// Last message was outgoing
		if (this.sending)
		{
			// If there is data save it
			if (this.bufferindex > 0)
			{
				// Flushes the partial outgoing chunk. The boolean is false for sent chunks and
				// true for received ones throughout.
				this.addDebugBuffer(new SerialDebugBuffer(this.buffer.clone(),this.bufferindex,false,calendar));
				changed = true;
			}
			
			
			// Reset buffer
			this.bufferindex = 0;
			
			// Mark the list as receiving
			this.sending = false;
			
			// Create new calendar
			this.calendar = Calendar.getInstance();
		} else 
		// Last message was incoming, take the time when a new buffer starts
		{
			if (this.bufferindex == 0)
			{
				this.calendar = Calendar.getInstance();
			}
		}
		
		// Add all received values
		for (int loop = 0; loop < size; ++loop)
		{
			// The cast sign-extends: byte 0x80 becomes char 0xFF80, not 0x0080.
			this.buffer[this.bufferindex] = (char)buf[loop];
			this.bufferindex++;
			if (this.bufferindex > (16-1))
			{
				// Later chunks filled in the same call reuse the timestamp taken when the first
				// one started.
				this.addDebugBuffer(new SerialDebugBuffer(this.buffer.clone(),this.bufferindex,true,calendar));
				this.bufferindex = 0;
				changed = true;
			}
		}
		
		if (changed)
		{
			// Listeners run while this list's lock is held.
			this.BufferChanged();
		}
		
	}

	public synchronized void DataOut(byte buf[], int size)
	{
		boolean changed = false;
		
		// Last message was incoming
		if (!this.sending)
		{
			// If there is data save it
			if (this.bufferindex > 0)
			{
				this.addDebugBuffer(new SerialDebugBuffer(this.buffer.clone(),this.bufferindex,true,calendar));
				changed = true;
			}
			
			
			// Reset buffer
			this.bufferindex = 0;
			
			// Mark the list as sending
			this.sending = true;
			
			// Create new calendar
			this.calendar = Calendar.getInstance();
		} else 
		// Last message was outgoing, take the time when a new buffer starts
		{
			if (this.bufferindex == 0)
			{
				this.calendar = Calendar.getInstance();
			}
		}
		
		// Add all send values
		for (int loop = 0; loop < size; ++loop)
		{
			this.buffer[this.bufferindex] = (char)buf[loop];
			this.bufferindex++;
			if (this.bufferindex > (16-1))
			{
				this.addDebugBuffer(new SerialDebugBuffer(this.buffer.clone(),this.bufferindex, false,calendar));
				this.bufferindex = 0;
				changed = true;
			}
		}
		
		if (changed)
		{
			this.BufferChanged();
		}
	}

	/**
	 * Returns the saved buffers
	 * @return
	 */
	public Vector<SerialDebugBuffer> getBuffers()
	{
		// Returns the live Vector, not a copy.
		return this.buffers;
	}
	
	/**
	 * Notifies all listeners that the buffers changed.
	 */
	public void BufferChanged()
	{
		// Get all change listeners
		Iterator<IDebugBufferChange> iterator = this.changeListeners.iterator();
		// Call changed method on each listeners
		while (iterator.hasNext())
		{
			iterator.next().changed();
		}
	}
	
	/**
	 * Remove changed listeners
	 * @param viewer
	 */
	public void removeChangeListener(IDebugBufferChange viewer)
	{
		this.changeListeners.remove(viewer);
	}
	
	/**
	 * Register a new buffer viewer as listener
	 * @param viewer
	 */
	public void addChangeListener(IDebugBufferChange viewer)
	{
		this.changeListeners.add(viewer);
	}
}
